/*
 * Turns a Base64-encoded PDF receipt into a temporary file in the app cache directory, then either
 * hands it to an external PDF viewer or sends it to the Android print framework. Both public
 * methods call saveTemporaryFile first, so the file is fully decoded and written before any viewer
 * or print job reads it. I/O and missing-viewer failures are caught and only printed, so callers
 * get no result or error either way.
 */
package com.selsalix.marathonbet.mobile;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BetSlipReceipt {

    /**
     * Used for the cache directory, the package name that forms the FileProvider authority,
     * starting the viewer activity and getting the print service.
     */
    private Context context;

    public BetSlipReceipt( Context context) {
        this.context = context;
    }
    public void open(String contentInBase64) {
        try {
            File file = saveTemporaryFile(contentInBase64);
            Intent showReceipt = new Intent(Intent.ACTION_VIEW);
            // getUriForFile only succeeds for a provider registered under the package name plus
            // ".fileprovider"; the content URI lets the viewer read the cache file without access
            // to the app's private storage.
            showReceipt.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), "application/pdf");
            // NO_HISTORY keeps the viewer off the back stack, and GRANT_READ_URI_PERMISSION gives
            // the receiving app temporary read access to the content URI.
            showReceipt.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(showReceipt);
        } catch (IOException | ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public void print(final String contentInBase64) {
        try {
            final File file = saveTemporaryFile(contentInBase64);
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            // The print framework exists only from KitKat (API 19); on older versions the file is
            // still written but nothing is printed, and the lint suppression covers this guarded
            // use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                PrintDocumentAdapter documentAdapter = new PrintDocumentAdapter() {
                    @Override
                    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
                        if (cancellationSignal.isCanceled()) {
                            layoutResultCallback.onLayoutCancelled();
                        } else {
                            // No page count is set because the PDF is passed through unchanged;
                            // reporting changed content as true makes the framework go on to
                            // request onWrite.
                            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder("Receipt");
                            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
                            PrintDocumentInfo info = builder.build();
                            layoutResultCallback.onLayoutFinished(info, true);
                        }
                    }

                    @Override
                    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            // Copies the saved PDF bytes unchanged in 1024-byte chunks into the
                            // descriptor supplied by the print framework, ignoring the requested
                            // page ranges.
                            inputStream = new FileInputStream(file);
                            outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                            byte[] buf = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buf))  > 0) {
                                outputStream.write(buf, 0, bytesRead);
                            }
                            // Reports ALL_PAGES because the whole file was written whatever
                            // pageRanges asked for.
                            writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            writeResultCallback.onWriteFailed(e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            writeResultCallback.onWriteFailed(e.getMessage());
                        } finally {
                            try {
                                inputStream.close();
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                };
                // Passing null attributes lets the print dialog start from its defaults; "Receipt"
                // is the job name the user sees.
                printManager.print("Receipt", documentAdapter, null);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * createTempFile puts a generated part between "receipt" and ".pdf", so each call creates a
     * new file rather than overwriting an earlier receipt.
     */
    private File saveTemporaryFile(String contentInBase64) throws IOException {
        byte[] decodedContent = Base64.decode(contentInBase64, Base64.DEFAULT);
        File file = File.createTempFile("receipt", ".pdf", context.getCacheDir());
        Log.w("100500", "--------------------------------");
        Log.w("100500", file.getAbsolutePath() );
        Log.w("100500", "--------------------------------");
        // try-with-resources closes the stream even when the write throws, and the IOException
        // then reaches the caller's catch.
        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            bufferedOutputStream.write(decodedContent);
            bufferedOutputStream.flush();
        }
        return file;
    }
}
