package com.lordabex.timeclock.adapters;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lordabex.Callback;
import com.lordabex.models.User;
import com.lordabex.models.UserListResponse;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;
import com.lordabex.timeclock.MyApplication;
import com.lordabex.timeclock.ParseError;
import com.lordabex.timeclock.R;
import com.scottyab.aescrypt.AESCrypt;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Prints the company's badges: a PDF with one page per user, each the user's name over a QR code
 * of AESCrypt.encrypt(stored salt, user id), the text the scan screen decrypts. The users are
 * fetched when the pages are written.
 */
public class BadgePrintDocumentAdapter extends PrintDocumentAdapter {
    private static final String DOCUMENT_NAME = "timeclock_badges.pdf";
    // PDF pages are measured in points, 72 to the inch; media sizes in mils, 1000 to the inch.
    private static final int POINTS_PER_INCH = 72;
    private static final int MILS_PER_INCH = 1000;

    private PrintAttributes attributes;

    public BadgePrintDocumentAdapter() {
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        attributes = newAttributes;
        // The page count is the number of users, known only once they are fetched in onWrite.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(DOCUMENT_NAME)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
        boolean changed = oldAttributes == null || !oldAttributes.equals(newAttributes);
        callback.onLayoutFinished(info, changed);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        String salt = PreferenceHelper.get("salt", "");
        if (salt.isEmpty()) {
            callback.onWriteFailed(getApplication().getString(R.string.please_try_again));
            return;
        }
        getApplication().getApi().usersList(getUsersCallback(salt, destination, cancellationSignal, callback));
    }

    private Callback<UserListResponse> getUsersCallback(final String salt, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
        return new Callback<UserListResponse>() {
            @Override
            public void onResponse(Response<UserListResponse> response) {
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                try {
                    writeBadges(response.body().users, salt, destination);
                    SimpleAmazonLogs.addLog("Badges printed");
                    // Every page is written, whichever were asked for.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    SimpleAmazonLogs.addLog("Badge printing failed - " + e);
                    callback.onWriteFailed(e.toString());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(getApplication(), t);
                callback.onWriteFailed(getApplication().getString(R.string.please_try_again));
            }
        };
    }

    private void writeBadges(List<User> users, String salt, ParcelFileDescriptor destination) throws IOException, GeneralSecurityException, WriterException {
        int width = pageWidthInPoints();
        int height = pageHeightInPoints();
        PdfDocument document = new PdfDocument();
        try {
            int pageNumber = 0;
            for (User user : users) {
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, pageNumber++).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                drawBadge(page.getCanvas(), width, height, user, salt);
                document.finishPage(page);
            }
            try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                document.writeTo(out);
            }
        } finally {
            document.close();
        }
    }

    /**
     * The name centred in the top fifth, the QR code below it, about two thirds of the page wide.
     * Each module is a filled square of whole points, so neighbours meet without seams and the
     * code prints sharp.
     */
    private void drawBadge(Canvas canvas, int width, int height, User user, String salt) throws GeneralSecurityException, WriterException {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(width / 16f);
        canvas.drawText(user.name == null ? "" : user.name, width / 2f, height / 5f, textPaint);

        BitMatrix matrix = encode(AESCrypt.encrypt(salt, user.id));
        int moduleSize = Math.max(1, width * 2 / 3 / matrix.getWidth());
        int left = (width - moduleSize * matrix.getWidth()) / 2;
        int top = height / 5 + width / 16;
        Paint modulePaint = new Paint();
        modulePaint.setColor(Color.BLACK);
        modulePaint.setStyle(Paint.Style.FILL);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    int moduleLeft = left + x * moduleSize;
                    int moduleTop = top + y * moduleSize;
                    canvas.drawRect(moduleLeft, moduleTop, moduleLeft + moduleSize, moduleTop + moduleSize, modulePaint);
                }
            }
        }
    }

    /**
     * One matrix cell a module, with the standard quiet zone of four modules around it.
     */
    private BitMatrix encode(String text) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 4);
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
    }

    private int pageWidthInPoints() {
        return getMediaSize().getWidthMils() * POINTS_PER_INCH / MILS_PER_INCH;
    }

    private int pageHeightInPoints() {
        return getMediaSize().getHeightMils() * POINTS_PER_INCH / MILS_PER_INCH;
    }

    private PrintAttributes.MediaSize getMediaSize() {
        if (attributes == null || attributes.getMediaSize() == null) {
            return PrintAttributes.MediaSize.NA_LETTER;
        }
        return attributes.getMediaSize();
    }

    /**
     * The print framework hands an adapter no context, and the activity builds it without one,
     * so the running application, which holds the API client, is used.
     */
    private static MyApplication getApplication() {
        return MyApplication.getInstance();
    }
}
