package com.galsario.streamer.inventory;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prunes the inventory folder: deletes each file whose name (up to the first dot) is a date in
 * the given format more than keep_time whole days away from today. Other files stay.
 */
public class InventoryDeleteWorker extends Worker {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");
    public static final String KEY_DIR_PATH = "dir_path";
    public static final String KEY_DATE_FORMAT = "date_format";
    public static final String KEY_KEEP_TIME = "keep_time";

    public InventoryDeleteWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Data data = getInputData();
        final String dirPath = data.getString(KEY_DIR_PATH);
        final String dateFormat = data.getString(KEY_DATE_FORMAT);
        final int keepDays = data.getInt(KEY_KEEP_TIME, InventoryStorage.MAX_AGE_DAYS);
        final File[] files = dirPath != null ? new File(dirPath).listFiles() : null;
        if (files == null || dateFormat == null) {
            logger.warn("Nothing to prune in <{}>", dirPath);
            return Result.failure();
        }
        final SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
        final Date now = new Date();
        for (File file : files) {
            final String name = file.getName();
            final int dot = name.indexOf('.');
            try {
                final Date date = format.parse(dot > 0 ? name.substring(0, dot) : name);
                if (date != null && InventoryStorage.diffParts(date, now)[0] > keepDays
                        && !file.delete()) {
                    logger.warn("Failed to delete <{}>", file);
                }
            } catch (ParseException e) {
                logger.debug("Skip <{}> - {}", name, e.getMessage());
            }
        }
        return Result.success();
    }
}
