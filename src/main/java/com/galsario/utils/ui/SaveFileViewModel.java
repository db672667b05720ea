/*
 * Copies one file to another path on a background thread and reports progress through LiveData:
 * first LOADING, then SUCCESS with the output's absolute path or FAILED with a message.
 */
package com.galsario.utils.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveFileViewModel extends ViewModel {
    public final Logger logger = LoggerFactory.getLogger("ST-SaveFileViewModel");

    public final MutableLiveData<SaveState> state = new MutableLiveData<>();

    public enum SaveState {
        LOADING, SUCCESS, FAILED;
        /**
         * Each constant is a single shared instance, so withMessage sets the message on that
         * constant for everyone holding it.
         */
        private String message;

        public String getMessage() {
            return message;
        }

        public SaveState withMessage(String msg) {
            this.message = msg;
            return this;
        }
    }

    private void saveFile(final String outputPath, final String inputPath) {
        final File output = new File(outputPath);
        final File outputFolder = output.getParentFile();

        // Create the output folder if it does not exist yet
        if (outputFolder != null && !outputFolder.exists() && !outputFolder.mkdirs()) {
            logger.warn("Failed to create directory - {}", outputFolder);
            state.postValue(SaveFileViewModel.SaveState.FAILED.withMessage("Failed to create directory - " + outputFolder));
            return;
        }

        // Use the output stream to save the file
        File input = new File(inputPath);
        // FileOutputStream truncates an existing output file. Try-with-resources closes both
        // streams, even on failure.
        try (FileOutputStream out = new FileOutputStream(output);
             FileInputStream inputStream = new FileInputStream(input)) {
            byte[] buffer = new byte[1024];
            int length;

            while ((length = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            state.postValue(SaveState.SUCCESS.withMessage(output.getAbsolutePath()));
        } catch (IOException e) {
            logger.warn("Failed to save file - {}", e.getMessage());
            state.postValue(SaveState.FAILED.withMessage("Failed to save file -" + e.getMessage()));
        }
    }

    /**
     * Takes the input path first and the output path second, while saveFile takes them in the
     * other order. A call is dropped while the current value is LOADING.
     */
    public void startSave(final String inputPath, final String outputPath) {
        // Skip request if a save is on-going
        if (state.getValue() != null && state.getValue() == SaveState.LOADING) {
            return;
        }

        // Start Save
        state.postValue(SaveState.LOADING);
        // Each save runs on a new thread, which is why results are sent through postValue.
        new Thread(() -> SaveFileViewModel.this.saveFile(outputPath, inputPath)).start();
    }
}
