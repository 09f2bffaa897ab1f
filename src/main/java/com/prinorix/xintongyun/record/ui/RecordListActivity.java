/*
 * Shows every stored recording task and lets the user retry, cancel or uncancel, or delete each
 * one. Database reads and deletes run on one background thread, and the results are copied into
 * rows on the UI thread, which is the only list the adapter reads. Retry and the cancel toggle go
 * through RecordRepository, whose callback reloads the list on each change or error. The cancelled
 * mark on each row comes from a static set that outlives this screen.
 */
package com.prinorix.xintongyun.record.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.record.data.RecordDao;
import com.prinorix.xintongyun.record.data.RecordDatabase;
import com.prinorix.xintongyun.record.data.RecordEntity;
import com.prinorix.xintongyun.record.network.RecordRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The upload queue: every recording task, with retry, cancel and uncancel, and delete. */
public class RecordListActivity extends AppCompatActivity {
    /** The ids cancelled here; RecordRepository keeps them cancelled for the process's life too. */
    private static final Set<Long> CANCELLED = ConcurrentHashMap.newKeySet();

    /**
     * One thread keeps DAO calls in order, so a delete always finishes before the reload it
     * queues.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Changed only on the UI thread, inside the reload's posted block.
     */
    private final List<RecordEntity> rows = new ArrayList<>();
    private RecordDao dao;
    private RecordRepository repository;
    private TextView emptyView;
    private RowAdapter adapter;

    /**
     * reload only queues work, so these callbacks can call it from whichever thread
     * RecordRepository uses.
     */
    private final RecordRepository.Callback refresh = new RecordRepository.Callback() {
        @Override
        public void onChanged(RecordEntity entity) {
            reload();
        }

        @Override
        public void onError(RecordEntity entity, String message) {
            // A cancellation message is replaced by the localized cancelled text, and any other
            // message is shown as it is.
            if (isFinishing()) return;
            Toast.makeText(RecordListActivity.this, RecordRepository.isCancellationMessage(message)
                    ? getString(R.string.record_cancelled) : message, Toast.LENGTH_LONG).show();
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        setTitle(R.string.record_list_title);
        dao = RecordDatabase.getInstance(this).recordDao();
        repository = RecordRepository.getInstance(this);
        emptyView = findViewById(R.id.record_empty);
        ListView listView = findViewById(R.id.record_list);
        adapter = new RowAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so changes made while the screen was hidden appear.
        reload();
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void reload() {
        // After onDestroy shuts the executor down, a late repository callback would otherwise get
        // a RejectedExecutionException from execute.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            List<RecordEntity> all = dao.getAll();
            // The list is swapped in one UI-thread block, so the adapter never sees it half
            // filled.
            runOnUiThread(() -> {
                rows.clear();
                rows.addAll(all);
                emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void retry(RecordEntity row) {
        repository.process(row.localId, refresh);
    }

    private void toggleCancel(RecordEntity row) {
        // remove returns true only if the id was marked, so one click uncancels a cancelled row
        // and the next cancels it again. The set is updated before the redraw, so the button label
        // flips at once.
        if (CANCELLED.remove(row.localId)) {
            repository.uncancel(row.localId);
        } else {
            CANCELLED.add(row.localId);
            repository.cancel(row.localId);
        }
        adapter.notifyDataSetChanged();
    }

    private void delete(RecordEntity row) {
        // Cancels the task first, then deletes the row on the executor. The reload queued from
        // inside that task runs after it on the same thread.
        repository.cancel(row.localId);
        executor.execute(() -> {
            dao.delete(row);
            reload();
        });
    }

    private final class RowAdapter extends BaseAdapter {
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RecordEntity getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // localId serves as the item id, so each row's id follows its database key.
            return rows.get(position).localId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so every text, visibility and listener below is set again
            // on each bind, and no row keeps another row's data.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
            RecordEntity row = getItem(position);
            // Example: 65000 ms gives 65 s and shows 01:05.
            long seconds = row.durationMs / 1000;
            ((TextView) view.findViewById(R.id.record_info)).setText(getString(R.string.record_row,
                    format.format(new Date(row.createdAt)),
                    String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60),
                    row.type, row.uploadStatus, row.uploadedClipCount, row.sealedClipCount));
            TextView failure = view.findViewById(R.id.record_failure);
            failure.setText(row.failureMessage);
            // The failure line is hidden when there is no message.
            failure.setVisibility(row.failureMessage == null ? View.GONE : View.VISIBLE);
            boolean cancelled = CANCELLED.contains(row.localId);
            Button toggle = view.findViewById(R.id.record_toggle);
            toggle.setText(cancelled ? R.string.record_uncancel_upload : R.string.record_cancel_upload);
            toggle.setOnClickListener(v -> toggleCancel(row));
            Button retry = view.findViewById(R.id.record_retry);
            // Retry is off once a draft exists or the row is cancelled on this screen.
            retry.setEnabled(!row.draftGenerated && !cancelled);
            retry.setOnClickListener(v -> retry(row));
            view.findViewById(R.id.record_delete).setOnClickListener(v -> delete(row));
            return view;
        }
    }
}
