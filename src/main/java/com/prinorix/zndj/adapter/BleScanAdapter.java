/*
 * List adapter for scan results, kept unique by MAC address compared without case, with row-level
 * insert and remove notifications.
 */
package com.prinorix.zndj.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinorix.zndj.R;

/**
 * The devices found by a scan, one row per MAC address.
 */
public class BleScanAdapter extends BaseQuickAdapter<BleScanAdapter.Item, BaseViewHolder> {

    public BleScanAdapter() {
        super(R.layout.item_ble_scan);
    }

    @Override
    protected void convert(BaseViewHolder helper, Item item) {
        // Devices flagged isCWY get a "（测温枪）" suffix after their name.
        helper.setText(R.id.tv_title, item.isCWY() ? item.getName() + "（测温枪）" : item.getName());
        helper.setText(R.id.tv_mac, item.getMac());
    }

    /** Adds the device unless its MAC is listed already (a scan reports each device repeatedly). */
    public void addItem(Item item) {
        // Linear search; "AA:BB" and "aa:bb" count as the same device.
        for (Item i : getData()) {
            if (i.getMac().equalsIgnoreCase(item.getMac())) {
                return;
            }
        }
        getData().add(item);
        // Only the new last row is announced, so existing rows are not rebound.
        notifyItemInserted(getData().size() - 1);
    }

    /**
     * Removes the first matching row only; an unknown MAC changes nothing.
     */
    public void removeItem(String mac) {
        for (int i = 0; i < getData().size(); i++) {
            if (getData().get(i).getMac().equalsIgnoreCase(mac)) {
                getData().remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void clear() {
        getData().clear();
        notifyDataSetChanged();
    }

    /**
     * Immutable row data: MAC, display name and the isCWY flag.
     */
    public static class Item {
        private final String mac;
        private final String name;
        private final boolean isCWY;

        public Item(String mac, String name, boolean isCWY) {
            this.mac = mac;
            this.name = name;
            this.isCWY = isCWY;
        }

        public String getMac() {
            return mac;
        }

        public String getName() {
            return name;
        }

        public boolean isCWY() {
            return isCWY;
        }
    }
}
