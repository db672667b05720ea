/*
 * Shows a settings panel of the add-ons and permissions the app uses, each section built from the
 * first Tip that a shared TipsViewModel holds for a fixed tag, with a check mark or an action
 * button depending on whether that tip is ready. Whenever the tips LiveData changes, refreshViews
 * hides the shared add-on rows, redraws every section and passes each add-on tip to
 * updateAddonRow. updateAddonRow picks between the install, update, support-mail and no-add-on
 * rows, and uses isUpdateAvailable to compare version codes. When no activity can open an add-on
 * download link, the code copies a local file into Downloads through SaveFileViewModel, and
 * onSaveStatusChanged reports the result in a Snackbar. onStart and onStop hide and restore the
 * activity's main panel, switch the action bar and toolbar flag, and add and remove the menu
 * provider, so they must stay paired.
 */
package com.galsario.streamer;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;

import app.ui.binding.PanelLayoutBinding;

import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.SupportMailer;
import com.galsario.utils.ui.FlagViewModel;
import com.galsario.utils.ui.SaveFileViewModel;
import com.galsario.utils.ui.Tip;
import com.galsario.utils.ui.TipsViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The observers and listeners set up here are bounded by the fragment's view. binding is created
 * in onCreateView, and every refresh and click handler reads views through it.
 */
public class PermissionsConfigFragment extends Fragment {
    public static final String TAG = "PermissionsConfigFrag";
    /**
     * The logger is named by a fixed string rather than by the class, so its output is grouped
     * under that shared name.
     */
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Activity-scoped source of Tip lists. refreshViews looks up each section here by tag, and
     * onViewCreated observes its tips LiveData.
     */
    private TipsViewModel addonViewModel;
    /**
     * Scoped to this fragment. saveToDownloads starts a copy here, and the state LiveData reports
     * the outcome to onSaveStatusChanged.
     */
    private SaveFileViewModel fileViewModel;
    /**
     * Read from the application in onCreate and possibly null. When it is null, updateAddonRow
     * shows nothing for an add-on that is neither ready nor installed.
     */
    private UpdateManager updateChecker;
    /**
     * Activity-scoped flag, set true in onStart and false in onStop while this panel is in front.
     */
    private FlagViewModel toolbarViewModel;

    /**
     * Assigned in onCreateView and used by refreshViews, updateAddonRow and all click listeners,
     * so it is only meaningful while the fragment's view exists.
     */
    private PanelLayoutBinding binding;

    /**
     * Copies a file into Downloads/<package>/ on a background thread, then on the main thread
     * shows the saved path in a Snackbar with a copy-path action. It keeps the anchor view and
     * that view's context for the task's whole lifetime.
     */
    private static class SaveFileTask extends AsyncTask<Void, Void, String> {
        private final View anchorView;
        private final Context context;
        private final String filePath;
        private final String fileName;

        public SaveFileTask(View anchorView, String filePath, String fileName) {
            this.anchorView = anchorView;
            // The context comes from the anchor view, so string lookups and the clipboard service
            // resolve through the same context the Snackbar is attached to.
            this.context = anchorView.getContext();
            this.filePath = filePath;
            this.fileName = fileName;
        }

        /**
         * Puts the text on the clipboard under a label read from resources. Any exception is
         * logged and dropped, so a failed copy cannot crash the Snackbar action.
         */
        private void copyToClipboard(String text, View anchorView) {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(context.getString(AppResources.StringIds.clip_label), text);
                clipboard.setPrimaryClip(clip);
            } catch (Exception e) {
                logger.warn("Failed to copy - {}", e.getMessage());
            }
        }

        /**
         * Saves the file from the given source path to the specified destination.
         *
         * @param sourcePath The path of the source file to be saved.
         * @param context    The context used to resolve the destination directory.
         * @param fileName   The desired file name for the saved file.
         * @return The destination path of the saved file, or null if an error occurs.
         */
        private String saveFile(String sourcePath, Context context, String fileName) {
            // The destination is the public Downloads directory, then a folder named after this
            // package, then fileName. For example, a file name of addon42.apk gives a path ending
            // in <package>/addon42.apk.
            String packageName = context.getPackageName();
            String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                    File.separator + packageName + File.separator + fileName;

            // A failure in mkdirs is only logged. Opening the FileOutputStream below then fails
            // with an IOException, and the method returns null.
            File directory = new File(destinationPath).getParentFile();
            if (directory != null && !directory.exists()) {
                if (!directory.mkdirs()) {
                    logger.warn("Failed to create directory - {}", directory);
                }
            }

            File sourceFile = new File(sourcePath);
            // try-with-resources closes both streams even when the copy fails. FileOutputStream
            // opens without append, so an existing file at the destination is overwritten.
            try (FileOutputStream out = new FileOutputStream(destinationPath);
                 InputStream in = new FileInputStream(sourceFile)) {
                // Copies in 1024-byte chunks until read returns -1 at end of stream. A 2500-byte
                // file is written in three steps: 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                return destinationPath;
            } catch (IOException e) {
                logger.warn("Failed to save file - {}", e.getMessage());
            }
            // Reached only after an IOException. Callers treat null as "not saved".
            return null;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread. A null result from saveFile signals failure to
            // onPostExecute.
            return saveFile(filePath, context, fileName);
        }

        @Override
        protected void onPostExecute(String path) {
            // TextUtils.isEmpty treats null as empty, so a failed save lands in the else branch
            // and is only logged.
            if (!TextUtils.isEmpty(path)) {
                try {
                    // Snackbar.make throws IllegalArgumentException if the anchor has no suitable
                    // parent, for example after the view has been detached. The catch turns that
                    // into a log line.
                    Snackbar.make(anchorView, context.getString(AppResources.StringIds.file_saved_to, path), Snackbar.LENGTH_LONG)
                            .setAction(context.getString(AppResources.StringIds.copy_path), view -> {
                                copyToClipboard(path, view);
                            })
                            .show();
                } catch (Exception e) {
                    logger.warn("Failed to show snackbar - {}", e.getMessage());
                }
            } else {
                logger.warn("saved path empty");
            }
        }
    }

    /**
     * Handles only the action bar home button, popping the top entry off the activity's back
     * stack. Returning false leaves the item unconsumed, so the activity and other providers still
     * see the selection. The provider is registered in onStart and removed in onStop.
     */
    private final MenuProvider menuProvider = new MenuProvider() {

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // getActivity is null once the fragment is detached, in which case the home press
                // is ignored.
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
            return false;
        }

        // Adds no items; the provider exists only to receive the home selection.
        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

        }
    };

    /**
     * Returns true unless the installed package's version code is at least the offered one. A
     * missing package, a null PackageInfo and an unparsable version string all keep the default
     * true. For example, an offered "120" against an installed 115 gives true, while "115" or
     * "100" gives false.
     */
    private boolean isUpdateAvailable(String packageName, String version) {
        logger.trace("package:{}, version:{}", packageName, version);
        PackageManager packageMgr = requireContext().getPackageManager();
        boolean updateAvailable = true;
        try {
            PackageInfo info = packageMgr.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (info != null) {
                long versionLocal;
                // Before Android S the int versionCode field is read. From S on,
                // getLongVersionCode is used, which also carries the high major-version bits.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    versionLocal = info.versionCode;
                else
                    versionLocal = info.getLongVersionCode();
                // The string is parsed only after the package lookup succeeds. A bad version for a
                // missing package therefore ends in the NameNotFoundException branch, not the
                // NumberFormatException branch.
                long versionCode = Long.parseLong(version);
                if (versionCode > versionLocal) {
                    logger.debug("local version:{}({})", info.versionName, versionLocal);
                } else {
                    updateAvailable = false;
                    logger.info("this version<{}> low than local version<{}>", version, versionLocal);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.debug("package <{}> not found - {}", packageName, e.getMessage());
        } catch (NumberFormatException e) {
            logger.warn("package <{}> version code invalid - {}", packageName, e.getMessage());
        }
        return updateAvailable;
    }

    /**
     * Rebuilds the whole panel from the current tips. It first hides the support-mail, install,
     * no-add-on and update rows, because updateAddonRow only switches them on. Each section then
     * uses only the first tip for its tag, and any further tips with the same tag are ignored.
     */
    private void refreshViews() {
        binding.textView10.setVisibility(View.GONE);
        binding.button12.setVisibility(View.GONE);

        binding.textView2.setVisibility(View.GONE);
        binding.button3.setVisibility(View.GONE);
        binding.button4.setVisibility(View.GONE);
        binding.view2.setVisibility(View.GONE);

        binding.textView21.setVisibility(View.GONE);
        binding.button16.setVisibility(View.GONE);
        binding.view11.setVisibility(View.GONE);

        binding.textView4.setVisibility(View.GONE);
        binding.button7.setVisibility(View.GONE);
        binding.button8.setVisibility(View.GONE);
        binding.view4.setVisibility(View.GONE);

        // The results are used directly with isEmpty and get(0), so findByTag is expected to
        // return a list, possibly empty, never null.
        List<Tip> zebraTips = addonViewModel.findByTag("TAG_CONFIGURE_ZEBRA_ADDON");
        List<Tip> knoxTips = addonViewModel.findByTag("TAG_CONFIGURE_KNOX_ADDON");
        List<Tip> platformTips = addonViewModel.findByTag("TAG_CONFIGURE_PLATFORM_ADDON");
        List<Tip> addonTips = addonViewModel.findByTag("TAG_CONFIGURE_ADDON");
        List<Tip> accessibilityTips = addonViewModel.findByTag("TIPS_CONFIGURE_ACCESSIBILITY");
        List<Tip> overlayTips = addonViewModel.findByTag("TIPS_OVERLAY_FOR_SCREEN_CAPTURE");
        List<Tip> externalStorageTips = addonViewModel.findByTag("TAG_PERMISSION_EXTERNAL_STORAGE");
        List<Tip> audioTips = addonViewModel.findByTag("TAG_PERMISSION_RECORD_AUDIO");
        List<Tip> annotationTips = addonViewModel.findByTag("TIPS_OVERLAY_FOR_ANNOTATION");
        List<Tip> batteryTips = addonViewModel.findByTag("TAG_BATTERY_OPTIMIZE");
        List<Tip> phoneTips = addonViewModel.findByTag("TAG_PERMISSION_READ_PHONE_STATE");
        List<Tip> playServiceTips = addonViewModel.findByTag("TAG_GOOGLE_PLAY_SERVICE");
        List<Tip> fullScreenIntentTips = addonViewModel.findByTag("TAG_PERMISSION_FULL_SCREEN_INTENT");

        // The note with its icon appears only when the tip is config-ready and has content. An
        // installed but not-ready add-on still reaches updateAddonRow with present=true, just
        // without the note.
        if (zebraTips.isEmpty()) {
            binding.imageView12.setVisibility(View.GONE);
            binding.textView26.setVisibility(View.GONE);
            binding.view14.setVisibility(View.GONE);
        } else {
            Tip tip = zebraTips.get(0);
            if (tip.isConfigReady() || tip.isInstalled()) {
                if (!TextUtils.isEmpty(tip.getContent()) && tip.isConfigReady()) {
                    binding.imageView12.setVisibility(View.VISIBLE);
                    binding.textView26.setText(tip.getContent());
                    binding.textView26.setVisibility(View.VISIBLE);
                    binding.view14.setVisibility(View.VISIBLE);
                } else {
                    binding.imageView12.setVisibility(View.GONE);
                    binding.textView26.setVisibility(View.GONE);
                    binding.view14.setVisibility(View.GONE);
                }
                updateAddonRow(tip, true);
            } else {
                binding.imageView12.setVisibility(View.GONE);
                binding.textView26.setVisibility(View.GONE);
                binding.view14.setVisibility(View.GONE);
                updateAddonRow(tip, false);
            }
        }

        // Same structure as the zebra block, using the knox note views.
        if (knoxTips.isEmpty()) {
            binding.textView18.setVisibility(View.GONE);
            binding.imageView7.setVisibility(View.GONE);
            binding.view8.setVisibility(View.GONE);
        } else {
            Tip tip = knoxTips.get(0);
            if (tip.isConfigReady() || tip.isInstalled()) {
                if (!TextUtils.isEmpty(tip.getContent()) && tip.isConfigReady()) {
                    binding.textView18.setVisibility(View.VISIBLE);
                    binding.textView18.setText(tip.getContent());
                    binding.imageView7.setVisibility(View.VISIBLE);
                    binding.view8.setVisibility(View.VISIBLE);
                } else {
                    binding.textView18.setVisibility(View.GONE);
                    binding.imageView7.setVisibility(View.GONE);
                    binding.view8.setVisibility(View.GONE);
                }
                updateAddonRow(tip, true);
            } else {
                binding.textView18.setVisibility(View.GONE);
                binding.imageView7.setVisibility(View.GONE);
                binding.view8.setVisibility(View.GONE);
                updateAddonRow(tip, false);
            }
        }

        if (platformTips.isEmpty()) {
            binding.textView19.setVisibility(View.GONE);
            binding.imageView9.setVisibility(View.GONE);
            binding.view10.setVisibility(View.GONE);
        } else if (binding.textView26.getVisibility() != View.VISIBLE) {
            Tip tip = platformTips.get(0);
            if (tip.isConfigReady() || tip.isInstalled()) {
                if (!TextUtils.isEmpty(tip.getContent()) && tip.isConfigReady()) {
                    binding.textView19.setVisibility(View.VISIBLE);
                    binding.textView19.setText(tip.getContent());
                    binding.imageView9.setVisibility(View.VISIBLE);
                    binding.view10.setVisibility(View.VISIBLE);
                } else {
                    binding.textView19.setVisibility(View.GONE);
                    binding.imageView9.setVisibility(View.GONE);
                    binding.view10.setVisibility(View.GONE);
                }
                updateAddonRow(tip, true);
            } else {
                binding.textView19.setVisibility(View.GONE);
                binding.imageView9.setVisibility(View.GONE);
                binding.view10.setVisibility(View.GONE);
                updateAddonRow(tip, false);
            }
        }

        // The general add-on section is shown only when the tip has content. Both buttons are
        // hidden first, so a button whose action is null stays hidden.
        if (addonTips.isEmpty()) {
            binding.textView3.setVisibility(View.GONE);
            binding.button5.setVisibility(View.GONE);
            binding.button6.setVisibility(View.GONE);
            binding.view3.setVisibility(View.GONE);
        } else {
            Tip tip = addonTips.get(0);
            if (!TextUtils.isEmpty(tip.getContent())) {
                binding.textView3.setVisibility(View.VISIBLE);
                binding.textView3.setText(tip.getContent());
                binding.button5.setVisibility(View.GONE);
                binding.button6.setVisibility(View.GONE);
                binding.view3.setVisibility(View.VISIBLE);
                if (tip.getPositiveAction() != null) {
                    binding.button5.setVisibility(View.VISIBLE);
                    binding.button5.setText(tip.getPositiveAction().getName());
                    // The listener captures this tip. The next refresh installs a new listener
                    // bound to whatever tip is current then.
                    binding.button5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tip.performAction(requireContext(), tip.getPositiveAction());
                        }
                    });
                }
                if (tip.getNegativeAction() != null) {
                    binding.button6.setVisibility(View.VISIBLE);
                    binding.button6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tip.performAction(requireContext(), tip.getNegativeAction());
                        }
                    });
                }
            } else {
                binding.textView3.setVisibility(View.GONE);
                binding.button5.setVisibility(View.GONE);
                binding.button6.setVisibility(View.GONE);
                binding.view3.setVisibility(View.GONE);
            }
        }

        // When the tip is ready, only the check icon shows. When it is not ready, both buttons
        // show instead. The icon and the buttons are never visible together.
        if (accessibilityTips.isEmpty()) {
            binding.textView1.setVisibility(View.GONE);
            binding.button2.setVisibility(View.GONE);
            binding.button1.setVisibility(View.GONE);
            binding.imageView1.setVisibility(View.GONE);
            binding.view1.setVisibility(View.GONE);
        } else {
            Tip tip = accessibilityTips.get(0);
            if (!TextUtils.isEmpty(tip.getContent())) {
                binding.textView1.setVisibility(View.VISIBLE);
                binding.textView1.setText(tip.getContent());
                binding.button2.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
                binding.button1.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
                binding.imageView1.setVisibility(tip.isConfigReady() ? View.VISIBLE : View.GONE);
                binding.view1.setVisibility(View.VISIBLE);
                if (tip.getPositiveAction() != null) {
                    binding.button1.setText(tip.getPositiveAction().getName());
                    binding.button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tip.performAction(requireContext(), tip.getPositiveAction());
                        }
                    });
                }
                // This dismiss button only hides the section locally. The next refreshViews call
                // shows it again if the tip still has content.
                binding.button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        binding.textView1.setVisibility(View.GONE);
                        binding.button2.setVisibility(View.GONE);
                        binding.button1.setVisibility(View.GONE);
                        binding.imageView1.setVisibility(View.GONE);
                        binding.view1.setVisibility(View.GONE);
                    }
                });
            } else {
                binding.textView1.setVisibility(View.GONE);
                binding.button2.setVisibility(View.GONE);
                binding.button1.setVisibility(View.GONE);
                binding.imageView1.setVisibility(View.GONE);
                binding.view1.setVisibility(View.GONE);
            }
        }

        // The "no add-on available" row shows only when none of the add-on or accessibility tips exist
        boolean allEmpty = zebraTips.isEmpty() && knoxTips.isEmpty() && platformTips.isEmpty() && accessibilityTips.isEmpty();
        // These lines run after every add-on block and after its updateAddonRow call, so they set
        // the final visibility of the no-add-on row for this refresh.
        binding.textView21.setVisibility(allEmpty ? View.VISIBLE : View.GONE);
        binding.button16.setVisibility(allEmpty ? View.VISIBLE : View.GONE);
        binding.view11.setVisibility(allEmpty ? View.VISIBLE : View.GONE);
        // The listener is attached on every refresh, even while the button is hidden. If the
        // signature info is empty, a toast is shown instead of starting a support mail.
        binding.button16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = DeviceInfo.getSignatureInfo(requireContext());
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(requireContext(), getString(AppResources.StringIds.device_info_empty), Toast.LENGTH_LONG).show();
                } else {
                    new SupportMailer(requireContext())
                            .setSubject(getString(AppResources.StringIds.support_mail_subject))
                            .setBody(content)
                            .send();
                }
            }
        });

        // Same readiness pattern as the accessibility section, but without a dismiss button.
        if (overlayTips.isEmpty()) {
            binding.textView8.setVisibility(View.GONE);
            binding.button11.setVisibility(View.GONE);
            binding.imageView8.setVisibility(View.GONE);
            binding.view9.setVisibility(View.GONE);
        } else {
            Tip tip = overlayTips.get(0);
            if (!TextUtils.isEmpty(tip.getContent())) {
                binding.textView8.setVisibility(View.VISIBLE);
                binding.textView8.setText(tip.getContent());
                binding.button11.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
                binding.imageView8.setVisibility(tip.isConfigReady() ? View.VISIBLE : View.GONE);
                binding.view9.setVisibility(View.VISIBLE);
                if (tip.getPositiveAction() != null) {
                    binding.button11.setText(tip.getPositiveAction().getName());
                    binding.button11.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tip.performAction(requireContext(), tip.getPositiveAction());
                        }
                    });
                }
            } else {
                binding.textView8.setVisibility(View.GONE);
                binding.button11.setVisibility(View.GONE);
                binding.imageView8.setVisibility(View.GONE);
                binding.view9.setVisibility(View.GONE);
            }
        }

        // This section is shown whenever a tip exists. The tip content is set even if it is empty,
        // and textView14 keeps its layout text.
        if (externalStorageTips.isEmpty()) {
            binding.textView14.setVisibility(View.GONE);
            binding.textView13.setVisibility(View.GONE);
            binding.button14.setVisibility(View.GONE);
            binding.imageView5.setVisibility(View.GONE);
            binding.view7.setVisibility(View.GONE);
        } else {
            Tip tip = externalStorageTips.get(0);
            binding.textView14.setVisibility(View.VISIBLE);
            binding.textView13.setVisibility(View.VISIBLE);
            binding.textView13.setText(tip.getContent());
            binding.button14.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
            binding.imageView5.setVisibility(tip.isConfigReady() ? View.VISIBLE : View.GONE);
            binding.view7.setVisibility(View.VISIBLE);
            if (tip.getPositiveAction() != null) {
                binding.button14.setText(tip.getPositiveAction().getName());
                binding.button14.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tip.performAction(requireContext(), tip.getPositiveAction());
                    }
                });
            }
        }

        // Only the layout's fixed texts are shown here; the tip content is not used. Readiness
        // swaps the action button for the check icon.
        if (audioTips.isEmpty()) {
            binding.textView23.setVisibility(View.GONE);
            binding.textView22.setVisibility(View.GONE);
            binding.button17.setVisibility(View.GONE);
            binding.imageView10.setVisibility(View.GONE);
            binding.view12.setVisibility(View.GONE);
        } else {
            Tip tip = audioTips.get(0);
            binding.textView23.setVisibility(View.VISIBLE);
            binding.textView22.setVisibility(View.VISIBLE);
            binding.button17.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
            binding.imageView10.setVisibility(tip.isConfigReady() ? View.VISIBLE : View.GONE);
            binding.view12.setVisibility(View.VISIBLE);
            if (tip.getPositiveAction() != null) {
                binding.button17.setText(tip.getPositiveAction().getName());
                binding.button17.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tip.performAction(requireContext(), tip.getPositiveAction());
                    }
                });
            }
        }

        // Same pattern as the audio section, with view5 as the divider.
        if (annotationTips.isEmpty()) {
            binding.textView6.setVisibility(View.GONE);
            binding.textView5.setVisibility(View.GONE);
            binding.button9.setVisibility(View.GONE);
            binding.imageView2.setVisibility(View.GONE);
            binding.view5.setVisibility(View.GONE);
        } else {
            Tip tip = annotationTips.get(0);
            binding.textView6.setVisibility(View.VISIBLE);
            binding.textView5.setVisibility(View.VISIBLE);
            binding.view5.setVisibility(View.VISIBLE);
            binding.button9.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
            binding.imageView2.setVisibility(tip.isConfigReady() ? View.VISIBLE : View.GONE);
            if (tip.getPositiveAction() != null) {
                binding.button9.setText(tip.getPositiveAction().getName());
                binding.button9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tip.performAction(requireContext(), tip.getPositiveAction());
                    }
                });
            }
        }

        // The battery section is toggled through its constraintLayout1 container together with its
        // text, button and icon.
        if (batteryTips.isEmpty()) {
            binding.constraintLayout1.setVisibility(View.GONE);
            binding.textView7.setVisibility(View.GONE);
            binding.button10.setVisibility(View.GONE);
            binding.imageView3.setVisibility(View.GONE);
        } else {
            Tip tip = batteryTips.get(0);
            binding.constraintLayout1.setVisibility(View.VISIBLE);
            binding.textView7.setVisibility(View.VISIBLE);
            binding.button10.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
            binding.imageView3.setVisibility(tip.isConfigReady() ? View.VISIBLE : View.GONE);
            if (tip.getPositiveAction() != null) {
                binding.button10.setText(tip.getPositiveAction().getName());
                binding.button10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tip.performAction(requireContext(), tip.getPositiveAction());
                    }
                });
            }
        }

        // Same pattern as the audio section, with view6 as the divider.
        if (phoneTips.isEmpty()) {
            binding.textView12.setVisibility(View.GONE);
            binding.textView11.setVisibility(View.GONE);
            binding.button13.setVisibility(View.GONE);
            binding.imageView4.setVisibility(View.GONE);
            binding.view6.setVisibility(View.GONE);
        } else {
            Tip tip = phoneTips.get(0);
            binding.textView12.setVisibility(View.VISIBLE);
            binding.textView11.setVisibility(View.VISIBLE);
            binding.view6.setVisibility(View.VISIBLE);
            binding.button13.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
            binding.imageView4.setVisibility(tip.isConfigReady() ? View.VISIBLE : View.GONE);
            if (tip.getPositiveAction() != null) {
                binding.button13.setText(tip.getPositiveAction().getName());
                binding.button13.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tip.performAction(requireContext(), tip.getPositiveAction());
                    }
                });
            }
        }

        // The status line is chosen from two resource strings by readiness rather than taken from
        // the tip content.
        if (playServiceTips.isEmpty()) {
            binding.textView25.setVisibility(View.GONE);
            binding.textView24.setVisibility(View.GONE);
            binding.button18.setVisibility(View.GONE);
            binding.imageView11.setVisibility(View.GONE);
            binding.view13.setVisibility(View.GONE);
        } else {
            Tip tip = playServiceTips.get(0);
            binding.textView25.setVisibility(View.VISIBLE);
            binding.textView24.setVisibility(View.VISIBLE);
            binding.view13.setVisibility(View.VISIBLE);
            binding.textView24.setText(getString(tip.isConfigReady()
                    ? AppResources.StringIds.play_service_ready : AppResources.StringIds.play_service_not_ready));
            binding.button18.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
            binding.imageView11.setVisibility(tip.isConfigReady() ? View.VISIBLE : View.GONE);
            if (tip.getPositiveAction() != null) {
                binding.button18.setText(tip.getPositiveAction().getName());
                binding.button18.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tip.performAction(requireContext(), tip.getPositiveAction());
                    }
                });
            }
        }

        // Same pattern as the other permission sections, but without a divider view.
        if (fullScreenIntentTips.isEmpty()) {
            binding.textView16.setVisibility(View.GONE);
            binding.textView15.setVisibility(View.GONE);
            binding.button15.setVisibility(View.GONE);
            binding.imageView6.setVisibility(View.GONE);
        } else {
            Tip tip = fullScreenIntentTips.get(0);
            binding.textView16.setVisibility(View.VISIBLE);
            binding.textView15.setVisibility(View.VISIBLE);
            binding.button15.setVisibility(tip.isConfigReady() ? View.GONE : View.VISIBLE);
            binding.imageView6.setVisibility(tip.isConfigReady() ? View.VISIBLE : View.GONE);
            if (tip.getPositiveAction() != null) {
                binding.button15.setText(tip.getPositiveAction().getName());
                binding.button15.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tip.performAction(requireContext(), tip.getPositiveAction());
                    }
                });
            }
        }
    }

    /**
     * Configures the shared add-on rows for one add-on tip. When present (ready or installed) and
     * in WAIT_INSTALL, it offers an update only if isUpdateAvailable agrees. When not present, the
     * result depends on updateChecker: null shows nothing, disabled shows the support-mail row,
     * and enabled picks a row from the tip state. refreshViews can call this for up to three tips,
     * and a later call replaces the listeners and visibility an earlier call set on the same rows.
     */
    private void updateAddonRow(Tip tip, boolean present) {
        Tip.TipState state = tip.getState();
        if (present) {
            // A present tip in any other state leaves the update row hidden, as refreshViews left
            // it.
            if (state == Tip.TipState.WAIT_INSTALL) {
                boolean enabled = isUpdateAvailable(tip.getPackageName(), tip.getVersion());
                binding.textView4.setVisibility(enabled ? View.VISIBLE : View.GONE);
                binding.button7.setVisibility(enabled ? View.VISIBLE : View.GONE);
                binding.button8.setVisibility(enabled ? View.VISIBLE : View.GONE);
                binding.view4.setVisibility(enabled ? View.VISIBLE : View.GONE);

                if (enabled) {
                    binding.button8.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If no installed app handles the URL, startActivity throws
                            // ActivityNotFoundException. The fallback then saves the tip's local
                            // file as addon<version>.apk; for example, version "42" gives
                            // addon42.apk.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tip.getUrl()));
                            intent.addFlags(0x40000000);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                logger.warn("Failed to start activity - {}", e.getMessage());
                                String fileName = "addon" + tip.getVersion() + ".apk";
                                saveToDownloads(fileName, tip.getPath());
                            }
                        }
                    });
                    // This button dismisses the update row only until the next refresh.
                    binding.button7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            binding.textView4.setVisibility(View.GONE);
                            binding.button7.setVisibility(View.GONE);
                            binding.button8.setVisibility(View.GONE);
                            binding.view4.setVisibility(View.GONE);
                        }
                    });
                }
            }
        } else {
            // A null updateChecker leaves every add-on row hidden for a tip that is not present.
            if (updateChecker != null) {
                if (!updateChecker.isEnabled()) {

                    binding.textView10.setVisibility(View.VISIBLE);
                    binding.button12.setVisibility(View.VISIBLE);
                    binding.button12.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike the no-add-on button, this one does not check the signature
                            // info for emptiness before mailing.
                            new SupportMailer(requireContext())
                                    .setSubject(getString(AppResources.StringIds.support_mail_subject))
                                    .setBody(DeviceInfo.getSignatureInfo(requireContext()))
                                    .send();
                        }
                    });
                } else {
                    // With updates enabled, CHECK_FAILED falls back to the same support-mail row
                    // as a disabled updater.
                    if (state == Tip.TipState.CHECK_FAILED) {
                        binding.textView10.setVisibility(View.VISIBLE);
                        binding.button12.setVisibility(View.VISIBLE);
                        binding.button12.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new SupportMailer(requireContext())
                                        .setSubject(getString(AppResources.StringIds.support_mail_subject))
                                        .setBody(DeviceInfo.getSignatureInfo(requireContext()))
                                        .send();
                            }
                        });
                    } else if (state == Tip.TipState.WAIT_INSTALL) {
                        // The install row shows the tip's content. button4 appears only when a
                        // negative action exists; otherwise it stays hidden from refreshViews.
                        binding.textView2.setVisibility(View.VISIBLE);
                        binding.textView2.setText(tip.getContent());
                        binding.button3.setVisibility(View.VISIBLE);
                        binding.view2.setVisibility(View.VISIBLE);
                        binding.button3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tip.getUrl()));
                                intent.addFlags(0x40000000);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    logger.warn("Failed to start activity - {}", e.getMessage());
                                    String fileName = "addon" + tip.getVersion() + ".apk";
                                    saveToDownloads(fileName, tip.getPath());
                                }
                            }
                        });
                        if (tip.getNegativeAction() != null) {
                            binding.button4.setVisibility(View.VISIBLE);
                            binding.button4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    tip.performAction(requireContext(), tip.getNegativeAction());
                                }
                            });
                        }
                    } else if (state == Tip.TipState.NO_AVAILABLE_ADDON) {
                        // These settings can be overridden later in the same refresh by the
                        // allEmpty assignments in refreshViews.
                        binding.textView21.setVisibility(View.VISIBLE);
                        binding.button16.setVisibility(View.VISIBLE);
                        binding.view11.setVisibility(View.VISIBLE);
                        binding.button16.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String content = DeviceInfo.getSignatureInfo(requireContext());
                                if (TextUtils.isEmpty(content)) {
                                    Toast.makeText(requireContext(), getString(AppResources.StringIds.device_info_empty), Toast.LENGTH_LONG).show();
                                } else {
                                    new SupportMailer(requireContext())
                                            .setSubject(getString(AppResources.StringIds.support_mail_subject))
                                            .setBody(content)
                                            .send();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * requireContext and getString sit inside the try, so calling this while detached only logs.
     * The anchorView argument is not read.
     */
    private void copyToClipboard(String text, View anchorView) {
        try {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(AppResources.StringIds.clip_label), text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            logger.warn("Failed to copy - {}", e.getMessage());
        }
    }

    /**
     * An empty or null source path ends the save before any path is built.
     */
    private void saveToDownloads(String fileName, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            logger.error("file path is null!");
            return;
        }
        String packageName = requireContext().getPackageName();
        // Builds the same Downloads/<package>/<fileName> layout that SaveFileTask uses.
        String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                File.separator + packageName + File.separator + fileName;

        // The outcome arrives through fileViewModel.state, which onViewCreated routes to
        // onSaveStatusChanged.
        fileViewModel.startSave(filePath, destinationPath);
    }

    /**
     * The list argument is ignored; refreshViews queries each tag again through addonViewModel.
     */
    private void onAddonsChanged(List<Tip> tips) {
        refreshViews();
    }

    /**
     * Only SUCCESS is handled, and the message carries the saved path. Any other state is ignored
     * silently.
     */
    private void onSaveStatusChanged(SaveFileViewModel.SaveState state) {
        if (SaveFileViewModel.SaveState.SUCCESS == state) {
            String path = state.getMessage();
            if (!TextUtils.isEmpty(path)) {
                // requireView throws if the view is gone, but this observer is bound to the view
                // lifecycle, so it only fires while the view exists.
                Snackbar.make(requireView(), getString(AppResources.StringIds.file_saved_to, path), Snackbar.LENGTH_LONG)
                        .setAction(getString(AppResources.StringIds.copy_path), view -> {
                            copyToClipboard(path, view);
                        })
                        .show();
            } else {
                logger.warn("saved path empty");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addonViewModel and toolbarViewModel come from the activity (requireActivity()), while
        // fileViewModel is scoped to this object itself. updateChecker may be null, and
        // updateAddonRow checks for that.
        addonViewModel = new ViewModelProvider(requireActivity()).get(TipsViewModel.class);
        // The application context must be a StreamerApp, or the cast throws ClassCastException.
        updateChecker = ((StreamerApp) requireContext().getApplicationContext()).getUpdateManager();
        fileViewModel = new ViewModelProvider(this).get(SaveFileViewModel.class);
        toolbarViewModel = new ViewModelProvider(requireActivity()).get(FlagViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is not attached to the container here, because the fragment manager
        // adds the returned view itself.
        binding = PanelLayoutBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity layout must contain main_panel, or findViewById returns null and
        // setVisibility throws.
        View view = requireActivity().findViewById(AppResources.Ids.main_panel);
        view.setVisibility(View.GONE);

        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            // A resource id of 0 restores the theme's default up indicator.
            actionBar.setHomeAsUpIndicator(0);
            actionBar.setTitle(getString(AppResources.StringIds.permissions_title));
        }
        toolbarViewModel.setFlag(true);
        // The provider is added without a lifecycle owner, so the matching removeMenuProvider in
        // onStop is what prevents duplicate registrations on each start.
        activity.addMenuProvider(menuProvider);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart: the main panel reappears, and the title and up button are switched off
        // again.
        View view = requireActivity().findViewById(AppResources.Ids.main_panel);
        view.setVisibility(View.VISIBLE);

        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        toolbarViewModel.setFlag(false);
        activity.removeMenuProvider(menuProvider);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both observers use the view lifecycle owner, so they detach when the view is destroyed
        // and are re-added with each new view. Observing delivers the current tips immediately,
        // which triggers the first refresh.
        addonViewModel.getTips().observe(getViewLifecycleOwner(), this::onAddonsChanged);
        fileViewModel.state.observe(getViewLifecycleOwner(), this::onSaveStatusChanged);

        // Consume all touch events so they do not reach the views behind this fragment.
        binding.getRoot().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }
}
