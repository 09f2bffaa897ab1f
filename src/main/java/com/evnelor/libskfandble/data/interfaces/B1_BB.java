package com.evnelor.libskfandble.data.interfaces;

/**
 * 封装了 toBytes 也封装了 bytes2Obj
 * */
public interface B1_BB extends B1, BB
{

}
