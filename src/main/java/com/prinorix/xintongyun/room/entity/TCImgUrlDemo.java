package com.prinorix.xintongyun.room.entity;

/**
 * A locally kept splash image; nothing fills the list of them.
 */
public class TCImgUrlDemo {
}
