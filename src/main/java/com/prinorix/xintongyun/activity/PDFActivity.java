/*
 * Downloads the PDF into the cache on a background thread, then renders every page on the main
 * thread as a screen-wide bitmap in a vertical list. The cache name comes from the URL's hash, so
 * opening the same URL again rewrites the same file.
 */
package com.prinorix.xintongyun.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.prinorix.xintongyun.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Shows the PDF at extra "url": downloads it, then draws its pages one under another.
 */
public class PDFActivity extends BaseActivity {
    private LinearLayout pages;
    private File file;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdf;
    }

    @Override
    protected void initView() {
        pages = findViewById(R.id.pages);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        String url = getIntent().getStringExtra("url");
        ((TextView) findViewById(R.id.title)).setText(Uri.parse(url).getLastPathSegment());
        file = new File(getCacheDir(), "pdf/" + Integer.toHexString(url.hashCode()) + ".pdf");
        new Thread(() -> {
            try {
                if (!FileIOUtils.writeFileFromIS(file, new URL(url).openStream())) {
                    throw new IOException("can't save " + url);
                }
                // Rendering adds views, so it is posted to the main thread; a download failure
                // only shows a toast.
                runOnUiThread(this::showPages);
            } catch (Exception e) {
                ToastUtils.showShort("文件加载失败");
            }
        }).start();
    }

    private void showPages() {
        // The download can finish after the screen has closed, and nothing is drawn then.
        if (isDestroyed()) {
            return;
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows only one open page at a time, so try-with-resources closes
                // each page before the next one opens.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio at screen width: a 1080 px screen
                    // and a 612 by 792 page give 1080 * 792 / 612 = 1397 px. The max(1, ...)
                    // guards stop a zero page width from dividing by zero and keep the bitmap at
                    // least 1 px tall.
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                    // Render leaves unpainted areas transparent, so the bitmap is filled white
                    // first.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(this);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Raw pixels, not dp.
                    params.bottomMargin = 8;
                    pages.addView(image, params);
                }
            }
        } catch (Exception e) {
            ToastUtils.showShort("文件加载失败");
        }
    }
}
