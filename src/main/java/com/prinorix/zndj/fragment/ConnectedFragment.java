/*
 * Lists the BLE devices the Rat singleton reports as connected, and lets the user disconnect one
 * after a confirmation dialog. The list is filled only by refreshMsg. refreshMsg runs after a
 * disconnect and whenever a Bluetooth state event reports OFF, Conn_No_GPS or Conn_No_Location.
 * That state subscription is opened in onViewCreated and released in onDestroyView.
 */
package com.prinorix.zndj.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.prinorix.zndj.R;
import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.Rat;
import com.evnelor.libskfandble.ob.OB_Ble;
import com.evnelor.libskfandble.util.ViewUtil;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ConnectedFragment extends TitleFragment {
    QuickAdapter _adapter;
    Subscription _sub;
    /**
     * Bound to the looper of the thread that constructs the fragment; used to queue the list
     * refresh after a disconnect.
     */
    Handler handler = new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // Inflated without a parent, so the XML layout parameters of the root view are not applied.
       View view =  inflater.inflate(R.layout.fragment_connected, null);

        RecyclerView rv = ViewUtil.findView(view, R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        _adapter = new QuickAdapter();
        _adapter.bindToRecyclerView(rv);

        _adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                new MaterialDialog.Builder(getActivity())
                        .title("提示")
                        .content("确定断开连接？").negativeText("取消").positiveText("确定")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Disconnects the tapped device. Any exception here is only
                                // logged, and the list is then not refreshed.
                                try {
                                    // position is the row tapped when the dialog opened; the
                                    // device is looked up only once the user confirms.
                                    BleDevice bleDevice = _adapter.getItem(position);
                                    Rat.getInstance().disConnectDevice(bleDevice.get_macAddress());
                                    // The refresh is queued on the handler instead of run inline,
                                    // so it happens after this callback returns.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshMsg();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        }).show();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscribed only after the view exists, so refreshMsg always finds an adapter; the
        // Subscription is kept so onDestroyView can end it.
        _sub = Rat.getInstance().Observable_Ble().subscribe(new Action1<OB_Ble>() {
            @Override
            public void call(OB_Ble ob_ble) {
                // All other states, including ON, leave the list as it is.
                if (ob_ble == OB_Ble.OFF)
                    refreshMsg();
                else if (ob_ble == OB_Ble.Conn_No_GPS) {
                    refreshMsg();
                } else if (ob_ble == OB_Ble.Conn_No_Location) {
                    refreshMsg();
                }
            }
        });
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops state events from reaching the adapter once the view is gone. _sub stays null if
        // onViewCreated never ran.
        if(_sub!=null)
            _sub.unsubscribe();
    }
    @Override
    public String getTitle() {
        return "连接上的设备";
    }

    /**
     * Replaces all of the adapter's data with the current connected list. _adapter is created in
     * onCreateView, so the view must have been built first.
     */
    public void refreshMsg() {
        List<BleDevice> connectedDevice = Rat.getInstance().getConnectedDevice();
        _adapter.setNewData(connectedDevice);
    }

    /**
     * Reuses the scan-result row layout, filling its title with the device name and its second
     * line with the MAC address.
     */
    public class QuickAdapter extends BaseQuickAdapter<BleDevice, BaseViewHolder> {

        public QuickAdapter() {
            super(R.layout.item_ble_scan);
        }

        @Override
        protected void convert( BaseViewHolder helper,  BleDevice item) {
            helper.setText(R.id.tv_title, item.getDeviceName());
            helper.setText(R.id.tv_mac, item.get_macAddress());
        }
    }
}
