/*
 * Lets the user start a manual portal deploy from a form and shows the progress and outcome of
 * that deploy. The form takes a deploy code and, for enterprise accounts, an on-premise address. A
 * bundled asset config, then the app's managed restrictions, can fill and lock both fields.
 * deploy() builds a request for the DeployClient, and portalListener turns the client's
 * PROGRESSING, SUCCESS and FAILED callbacks into DeployState runnables run on the UI thread. Those
 * runnables open and close progress, failure, certificate and team-confirmation dialogs, and some
 * failures start a countdown on the button. The listener is added in onCreate and removed in
 * onDestroy, and the view binding exists only from onCreateView on.
 */
package com.galsario.streamer;

import static android.text.TextUtils.isEmpty;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import app.ui.binding.ScrollFormBinding;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.dialog.SslCertDialog;
import com.galsario.streamer.fragment.ProgressDialogFragment;
import com.galsario.streamer.portal.BundleDeployConfigSource;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.DeployResult;
import com.galsario.streamer.portal.JsonDeployConfigSource;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.utils.form.FormFieldValidator;
import com.galsario.utils.ui.AlertDialogFragment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalDeployFragment extends Fragment {
    public static final String TAG = "PortalDeployFragment";
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Tags for the failure dialog and the team-confirmation dialog in the parent fragment manager;
     * the progress and certificate dialogs use the literal tags "DialogFragmentProgress" and
     * "DIALOG_SSL_CERT_TAG".
     */
    private static final String DIALOG_TAG = "DIALOG_FAILED";
    private static final String CONFIRM_TAG = "DIALOG_CONFIRM";

    private StreamerSettings streamerService;
    private DeployClient portalManager;

    private ScrollFormBinding binding;
    private StreamerPreferences preferences;
    /**
     * Holds the most recent DeployState passed to setState and starts as idle.
     */
    private DeployState state = new IdleState();
    private FormFieldValidator<String> onPremValidator;
    private FormFieldValidator<String> deployCodeValidator;
    /**
     * At most one countdown is kept: startRetryCountdown cancels the old timer before replacing
     * it, and deploy and onDestroy cancel it.
     */
    private CountDownTimer retryTimer;
    /**
     * Non-null only when the asset file or the restrictions bundle supplied a config, and deploy
     * then sends it instead of a request built from the field text.
     */
    private DeployClient.CodeInfo deployConfig = null;
    private boolean onPremValid = false;
    private boolean deployCodeValid = false;
    /**
     * Set by FailedState and showUntrustedCertDialog from the client's auto-login flag;
     * startRetryCountdown runs only while it is true.
     */
    private boolean canRetry = false;


    /**
     * The deploy button and the underlined help link share this listener, and the soft keyboard is
     * hidden first so it does not cover the dialog or screen that follows.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            if (v.getId() == R.id.button) {
                // When the preferences report deploy mode 2, no deploy starts and an error dialog
                // is shown instead.
                if (preferences.getDeployMode() == 2) {
                    showFailedDialog(getString(R.string.deploy_mode_error));
                } else {
                    deploy();
                }
            } else if (v.getId() == R.id.second_text_view) {
                showResetFragment();
            }
        }
    };

    /**
     * Looks up the dialog by tag and dismisses it if present. Any exception, including a failed
     * cast when the tag belongs to a fragment that is not a DialogFragment, is logged and
     * swallowed so the caller's state change goes on.
     */
    private void dismissDialog(String tag) {
        try {
            final DialogFragment dlg = (DialogFragment) getParentFragmentManager().findFragmentByTag(tag);
            if (dlg != null) {
                dlg.dismiss();
            }
        } catch (Exception e) {
            logger.warn("Failed to dismiss dialog - {}", e.getMessage());
        }
    }

    /**
     * Returns true in every case, so the button and Enter-key checks rest on deployCodeValid
     * alone.
     */
    private boolean canSubmit() {
        return true;
    }

    /**
     * Copies the code and address the DeployClient already holds into the fields, and the address
     * only when a code is held. It does nothing before the view is inflated. Because onViewCreated
     * calls it last, a held code overwrites text put in by the asset or restrictions config.
     */
    private void prefillFields() {
        if (binding == null) return;
        if (!isEmpty(portalManager.getDeployCode())) {
            binding.firstEditText.setText(portalManager.getDeployCode());
            if (!isEmpty(portalManager.getDeployAddress())) {
                binding.secondEditText.setText(portalManager.getDeployAddress());
            }
        }
    }

    /**
     * Enabled and clickable both follow the deploy-code validity only; the on-premise field's
     * validity does not affect the button.
     */
    private void updateButtonState() {
        binding.button.setEnabled(
                deployCodeValid && canSubmit());
        binding.button.setClickable(
                deployCodeValid && canSubmit());
    }

    private void deploy() {
        // A manual press ends any running retry countdown and puts back the plain button label.
        if (retryTimer != null) {
            retryTimer.cancel();
            binding.button.setText(R.string.deploy_button);
        }
        // Text is trimmed, so "  abc " is sent as "abc"; an all-blank field becomes empty, and the
        // method only logs and returns.
        final String code = binding.firstEditText.getText().toString().trim();
        if (isEmpty(code)) {
            logger.warn("Empty deploy code");
            return;
        }
        // Loads the account for the default management mode; the address and certificate fields
        // set on this object below travel with it into deployWithMethod.
        final AccountInfo accountInfo = streamerService.loadAccount(StreamerSettings.ManagementMode.DEFAULT);
        final String onPremAddress = binding.secondEditText.getText().toString().trim();
        // An enterprise account needs a non-blank address from the field even when deployConfig is
        // set, because this check comes first.
        if (accountInfo.isEnterprise() && isEmpty(onPremAddress)) {
            logger.warn("Empty On-Premise address");
            return;
        }

        // A supplied config wins over the field text; otherwise the request carries the code, plus
        // the typed address for enterprise accounts only.
        DeployClient.CodeInfo info = deployConfig;
        if (info == null) {
            final DeployClient.CodeInfo.CodeInfoBuilder builder = new DeployClient.CodeInfo.CodeInfoBuilder()
                    .setCode(code);
            if (accountInfo.isEnterprise()) {
                builder.setAddrApi(onPremAddress);
            }
            info = builder.build();
        }

        // With no address in the request, for example a non-enterprise account without a config,
        // the account's address is left untouched and only the code is logged.
        if (!isEmpty(info.addrApi)) {
            accountInfo.address = info.addrApi;
            // A missing relay address is stored as an empty string.
            accountInfo.addressRelay = info.addrRelay != null ? info.addrRelay : "";
            final StreamerApp app = (StreamerApp) getActivity().getApplicationContext();
            // Certificate checks are skipped when the config asks for it or when the app already
            // ignores certificates for this host.
            accountInfo.setIgnoreCert((info.certIgnore || app.isCertIgnored(accountInfo.address)));
            logger.info("Portal on-prem deploy <{}> on <{}> {}",
                    code,
                    accountInfo.address,
                    accountInfo.ignoreCert ? "without certificate verify" : "");
        } else {
            logger.info("Portal deploy <{}>", code);
        }

        // The fragment learns the outcome only through portalListener's onState callbacks; the
        // client's auto-login flag is passed along and also decides what SuccessState does.
        portalManager.deployWithMethod(
                accountInfo,
                info,
                portalManager.isAutoLogin(),
                DeployClient.DeployMethod.MANUAL
        );
    }

    /**
     * Finishes the host activity, then starts MainActivity in a new task; a detached fragment does
     * nothing.
     */
    private void openMainActivity() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
            final Intent intent = new Intent(getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Closes only the progress dialog; the error dialog's listener returns here.
     */
    private class IdleState extends DeployState {
        @Override
        public void run() {
            dismissDialog("DialogFragmentProgress");
        }
    }

    /**
     * Clears any certificate or failure dialog left from an earlier try before showing progress,
     * then refills the fields from the client.
     */
    private class ProgressingState extends DeployState {
        @Override
        public void run() {
            dismissDialog("DIALOG_SSL_CERT_TAG");
            dismissDialog(DIALOG_TAG);
            showProgressDialog();
            prefillFields();
        }
    }

    /**
     * Without auto-login, the user must confirm the team before the deploy is finished; with
     * auto-login, the main screen opens at once. A null team info leaves only the progress dialog
     * dismissed.
     */
    private class SuccessState extends DeployState {
        @Override
        public void run() {
            dismissDialog("DialogFragmentProgress");
            if (portalManager != null && !portalManager.isAutoLogin()) {
                final DeployClient.TeamInfo info = portalManager.getTeamInfo();
                if (info != null) {
                    showConfirmDialog(info.name, info.owner);
                }
            } else if (portalManager != null && portalManager.isAutoLogin()) {
                openMainActivity();
            }
        }
    }

    private class FailedState extends DeployState {
        private final DeployResult error;

        public FailedState(DeployResult result) {
            error = result;
        }

        @Override
        public void run() {
            // Cleared first, so only the retryable results below or the certificate dialog can
            // turn retry back on.
            canRetry = false;
            dismissDialog("DialogFragmentProgress");
            // Certificate problems (ApiResult: 4 expired, 6 untrusted, 5 not yet valid) get the
            // certificate dialog and return early. That dialog starts its own countdown, so the
            // generic failure dialog and the retry block here are skipped.
            if (error.result == 4) {
                showUntrustedCertDialog(
                        getString(common.R.string.error_cert_expired),
                        error.getAddress(),
                        error.getCertificates()
                );
                return;
            } else if (error.result == 6) {
                showUntrustedCertDialog(
                        getString(common.R.string.error_cert_untrusted),
                        error.getAddress(),
                        error.getCertificates()
                );
                return;
            } else if (error.result == 5) {
                showUntrustedCertDialog(
                        getString(common.R.string.error_cert_not_yet_valid),
                        error.getAddress(),
                        error.getCertificates()
                );
                return;
            }

            // A message from the result takes priority; the switch fills one in only when that
            // message is empty.
            String errorIndicator = error.getErrorStr();
            if (isEmpty(errorIndicator)) {
                // Consuming error message
                switch (error.result) {
                    case -3:
                        errorIndicator = getString(R.string.error_not_supported);
                        break;
                    case 8:
                        errorIndicator = getString(R.string.error_unavailable);
                        break;
                    case 1:
                    case 3:
                        errorIndicator = getString(R.string.error_generic);
                        break;
                    case 2:
                        errorIndicator = getString(R.string.error_network_format,
                                getString(R.string.error_cause));
                        break;
                    // Shows its own titled dialog and leaves errorIndicator empty, so no second
                    // failure dialog is shown below.
                    case 100:
                        showErrorDialog(
                                getString(R.string.error_title),
                                getString(R.string.error_message)
                        );
                        break;
                    case 101:
                        errorIndicator = getString(R.string.error_unknown);
                        break;
                    // Other results leave errorIndicator empty, so no dialog is shown, though the
                    // retry block can still run.
                    default:
                        break;
                }
            }

            if (!isEmpty(errorIndicator)) {
                // An error code is added in brackets, for example a message "Failed" with code 42
                // becomes "Failed (42)"; Locale.US keeps the digits ASCII on any device locale.
                if (error.getErrorCode() != null) {
                    showFailedDialog(String.format(Locale.US, "%s (%d)", errorIndicator, error.getErrorCode()));
                } else {
                    showFailedDialog(errorIndicator);
                }
            }

            // re-try button enable
            if (error.result == 2 ||
                    error.result == 3 ||
                    error.result == 8) {
                // Retry follows the auto-login flag, and the countdown starts only if that flag is
                // true and the client reports a delay above zero.
                canRetry = portalManager.isAutoLogin();
                startRetryCountdown();
            }
        }
    }

    /**
     * Subclasses are Runnables so setState can hand them to runOnUiThread; each inner subclass
     * reads and changes the fragment's fields.
     */
    private abstract static class DeployState implements Runnable {
    }

    /**
     * Negative-button listener for the certificate dialog that does nothing itself.
     */
    private static void noOp(DialogInterface dlg, int which) {
    }

    private static void dismissOnClick(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * Records the state and runs it with runOnUiThread, which runs it at once when already on the
     * UI thread and otherwise posts it. Before the fragment is attached, the state is recorded but
     * never run.
     */
    @UiThread
    private void setState(@NonNull DeployState state) {
        logger.trace("newState:{}", state.getClass().getSimpleName());
        this.state = state;

        if (getActivity() != null) {
            getActivity().runOnUiThread(state);
        } else {
            logger.warn("fragment haven't attached yet");
        }
    }

    /**
     * Adds the presented certificates to the app's trusted store for this host, then deploys again
     * with the same form values or config.
     */
    private void trustCertAndDeploy(String hostname, X509Certificate[] certs, DialogInterface dlg, int which) {
        final StreamerApp app = (StreamerApp) getActivity().getApplicationContext();
        app.addTrustedCertificate(hostname, certs);
        deploy();
    }

    /**
     * PROGRESSING and SUCCESS map directly to states. FAILED moves to FailedState only when the
     * client has a result, and every other client state is ignored.
     */
    private final DeployClient.DeployListener portalListener =
            new DeployClient.DeployListener() {
                @Override
                public void onState(@NonNull DeployClient deployer, @NonNull DeployClient.DeployState state) {
                    logger.trace("state:{}", state);
                    switch (state) {
                        case PROGRESSING: {
                            setState(new ProgressingState());
                            break;
                        }
                        case SUCCESS: {
                            setState(new SuccessState());
                            break;
                        }
                        case FAILED: {
                            final DeployResult result = deployer.getResult();
                            if (result != null) {
                                setState(new FailedState(result));
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            };

    /**
     * Converts the client's remaining delay from seconds to milliseconds and ticks once a second.
     * For a delay of 5 the timer runs 5000 ms, the label reads "<button text> (n)" as n counts
     * down, and the plain label returns when it ends. The button stays enabled, and pressing it
     * cancels the timer through deploy.
     */
    private void startRetryCountdown() {
        final long delaySecond = portalManager.getRemainingDelay();
        if (canRetry && delaySecond > 0) {
            if (retryTimer != null) retryTimer.cancel();
            retryTimer = new CountDownTimer(delaySecond * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // toSeconds truncates, so 4999 ms left shows as 4.
                    binding.button.setText(
                            String.format(Locale.getDefault(),
                                    "%s (%d)",
                                    getString(R.string.deploy_button),
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished))
                    );
                }

                @Override
                public void onFinish() {
                    binding.button.setText(R.string.deploy_button);
                }
            }.start();
        }
    }

    /**
     * Logs every certificate the client holds, while the dialog shows the certs argument. If a
     * dialog is still registered under the certificate tag after the dismiss, the method returns
     * without a new dialog or countdown.
     */
    private void showUntrustedCertDialog(String msg, String hostName, X509Certificate[] certs) {
        canRetry = portalManager.isAutoLogin();
        dismissDialog("DIALOG_SSL_CERT_TAG");
        logger.warn("Untrusted certificate for <{}>", hostName);
        for (X509Certificate cert : portalManager.getCertificates()) {
            logger.warn(
                    "Untrusted certificates\n"
                            + "serial:<{}>\n"
                            + "subject:<{}>\n"
                            + "issuer:<{}>\n"
                            + "validation:<{} - {}>",
                    cert.getSerialNumber(),
                    cert.getSubjectX500Principal().getName(),
                    cert.getIssuerX500Principal().getName(),
                    cert.getNotBefore(),
                    cert.getNotAfter()
            );
        }

        final FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager.findFragmentByTag("DIALOG_SSL_CERT_TAG") != null) {
            return;
        }

        final SslCertDialog.SslCertParams params =
                new SslCertDialog.SslCertParams()
                        .setCancelable(false)
                        .setMessage(msg)
                        .setTitleRes(R.string.untrusted_cert_title)
                        .setCertificates(certs);
        final SslCertDialog dialog;
        // When the preferences allow trusting, the positive button trusts the certificates and
        // deploys again; otherwise a single OK button only dismisses.
        if (preferences.isCertTrustAllowed()) {
            dialog = params.setNegativeRes(R.string.untrusted_cert_negative)
                    .setPositiveRes(R.string.untrusted_cert_positive)
                    .create();

            dialog.setNegativeListener((dlg, which) -> noOp(dlg, which));
            dialog.setPositiveListener((dlg, which) ->
                    trustCertAndDeploy(hostName, certs, dlg, which));
        } else {
            dialog = params.setPositiveRes(R.string.ok_button)
                    .create();

            dialog.setPositiveListener((dlg, which) -> dismissOnClick(dlg, which));
        }
        try {
            dialog.show(fragmentManager, "DIALOG_SSL_CERT_TAG");
            // Runs the pending add at once so a later findFragmentByTag sees the dialog. An
            // IllegalStateException, such as showing after the state was saved, is swallowed and
            // the countdown still starts.
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException ignore) {
        }
        startRetryCountdown();
    }

    /**
     * Shown at most once under CONFIRM_TAG. Confirming finishes the deploy and opens the main
     * screen; declining resets the client so a new deploy can begin.
     */
    private void showConfirmDialog(String teamName, String owner) {
        logger.trace("teamName:{} teamOwner:{}", teamName, owner);
        final FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager.findFragmentByTag(CONFIRM_TAG) == null) {
            final AlertDialogFragment dialog = AlertDialogFragment.createBuilder()
                    .setTitle(teamName)
                    .setMessage(String.format(
                            getString(R.string.confirm_team_message),
                            getString(R.string.owner_label),
                            owner
                    ))
                    .setCancelable(false)
                    .setPositiveButtonResId(R.string.confirm_positive_button)
                    .setNegativeButtonResId(R.string.confirm_negative_button)
                    .build();

            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    portalManager.finishDeploy();
                    openMainActivity();
                }
            });
            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    portalManager.reset();
                }
            });

            try {
                dialog.show(fragmentManager, CONFIRM_TAG);
            } catch (IllegalStateException ignore) {
            }
        }
    }

    /**
     * Dismisses any earlier failure dialog first, so only one stays registered under DIALOG_TAG.
     */
    private void showFailedDialog(String errMsg) {
        dismissDialog(DIALOG_TAG);
        showErrorDialog(getString(R.string.failed_title), errMsg);
    }

    /**
     * Registered under DIALOG_TAG, so ProgressingState also closes the dialogs raised here for
     * result 100; a failed show after the state is saved is ignored.
     */
    private void showErrorDialog(String title, String msg) {
        final AlertDialogFragment dialog = AlertDialogFragment.createBuilder()
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButtonResId(R.string.ok_button)
                .build();
        dialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setState(new IdleState());
            }
        });

        final FragmentManager fragmentManager = getParentFragmentManager();
        try {
            dialog.show(fragmentManager, DIALOG_TAG);
        } catch (IllegalStateException ignore) {
        }
    }

    // Show Reset fragment
    private void showResetFragment() {
        // Replaces the container's content with the help screen and adds it to the back stack so
        // Back returns to this form; any exception is logged.
        try {
            final FragmentManager fragmentManager =
                    getParentFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, new PortalHelpFragment())
                    .addToBackStack(null)
                    .commit();
        } catch (Exception e) {
            logger.error("showResetFrag exception:\n", e);
        }
    }

    /**
     * The result listener is tied to this fragment's lifecycle and re-registered on each call; a
     * negative button result from the progress dialog resets the client. A new dialog is added
     * only when none has the progress tag.
     */
    private void showProgressDialog() {
        final FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.setFragmentResultListener(
                "progress",
                this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull final String requestKey, @NonNull Bundle result) {
                        if (result.getInt("result") == DialogInterface.BUTTON_NEGATIVE) {
                            PortalDeployFragment.this.portalManager.reset();
                        }
                    }
                });
        if (fragmentManager.findFragmentByTag("DialogFragmentProgress") == null) {
            final Bundle params = new Bundle();
            params.putString("message", getString(R.string.progress_message));
            final ProgressDialogFragment dialog = new ProgressDialogFragment();
            dialog.setArguments(params);
            try {
                dialog.show(fragmentManager, "DialogFragmentProgress");
            } catch (IllegalStateException ignore) {
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        // The application context must be StreamerApp, which supplies the settings and the shared
        // DeployClient.
        final StreamerApp app = (StreamerApp) getContext().getApplicationContext();
        preferences = new StreamerPreferences(getContext().getApplicationContext());
        streamerService = app.getServiceSettings();
        portalManager = app.getDeployClient();
        // The listener added here is removed in onDestroy.
        portalManager.addListener(portalListener);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every other method that touches the form reads this binding, so it must be set before
        // onViewCreated runs.
        binding = ScrollFormBinding.inflate(inflater);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops client callbacks from reaching a destroyed fragment, and
        // cancelling the timer stops ticks from writing to the button.
        super.onDestroy();
        logger.trace("");
        portalManager.removeListener(portalListener);
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.trace("");
        // Shows the home icon without a title or up arrow on the form.
        if (getActivity() != null) {
            final ActionBar actionBar =
                    ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.trace("");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        binding.scrollView.setBackgroundResource(R.drawable.background);
        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat wi) {
                // Padding comes from the union of cutout, system-bar and keyboard insets. The
                // bottom inset includes the keyboard, so the form scrolls clear of it, and the top
                // keeps its own padding. Returning CONSUMED stops child views from receiving the
                // insets.
                final Insets insets = wi.getInsets(
                        WindowInsetsCompat.Type.displayCutout() |
                                WindowInsetsCompat.Type.systemBars() |
                                WindowInsetsCompat.Type.ime());
                v.setBackgroundResource(R.drawable.background);
                v.setPadding(insets.left, v.getPaddingTop(), insets.right, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            }
        });
        // The address field is hidden, and the second text view becomes an underlined link to the
        // help screen.
        binding.secondInputLayout.setVisibility(View.GONE);
        binding.secondTextView.setPaintFlags(binding.secondTextView.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);
        binding.secondTextView.setOnClickListener(clickListener);
        binding.secondTextView.setVisibility(View.VISIBLE);
        binding.button.setOnClickListener(clickListener);
        // Both validators treat a field as valid when its trimmed text is non-empty, and each
        // change updates its flag and the button.
        onPremValidator = new FormFieldValidator<String>(binding.secondEditText) {
            @Override
            protected boolean validate(String value) {
                return value.trim().length() > 0;
            }

            @Override
            protected void onValidityChanged(boolean isValid) {
                onPremValid = isValid;
                updateButtonState();
            }
        };
        deployCodeValidator = new FormFieldValidator<String>(binding.firstEditText) {
            @Override
            protected boolean validate(String value) {
                return value.trim().length() > 0;
            }

            @Override
            protected void onValidityChanged(boolean isValid) {
                deployCodeValid = isValid;
                updateButtonState();
            }
        };

        // Enter on key-up in the address field submits when the code is valid and otherwise moves
        // focus to the code field; the key-up is consumed in both cases.
        binding.secondEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (KeyEvent.ACTION_UP == event.getAction())) {
                    if (deployCodeValid && canSubmit()) {
                        binding.button.performClick();
                    } else if (!deployCodeValid) {
                        binding.firstEditText.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        binding.firstEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-up in the code field submits when the code is valid and is consumed
                // either way.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (KeyEvent.ACTION_UP == event.getAction())) {
                    if (deployCodeValid && canSubmit()) {
                        binding.button.performClick();
                    } else if (!canSubmit()) {
                        binding.secondEditText.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        // A missing asset file is skipped silently, and any other read or parse error is logged. A
        // config that loads fills and locks both fields and is kept for deploy.
        try {
            final InputStream inputStream = getContext().getAssets().open("config.deploy.json");
            final DeployClient.CodeInfo deployConfig = new JsonDeployConfigSource(inputStream).build();
            if (deployConfig != null) {
                binding.secondEditText.setText(deployConfig.addrApi);
                binding.secondEditText.setEnabled(false);
                binding.firstEditText.setText(deployConfig.code);
                binding.firstEditText.setEnabled(false);
                this.deployConfig = deployConfig;
            }
        } catch (FileNotFoundException ignore) {
        } catch (Exception e) {
            logger.warn("Failed to fill with asset config\n", e);
        }

        // Restrictions are applied after the asset config, so their values replace it; a null
        // manager or bundle skips this step.
        final RestrictionsManager restrictionsManager = (RestrictionsManager) getContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        final Bundle config = restrictionsManager != null ? restrictionsManager.getApplicationRestrictions() : null;
        if (config != null) {
            final DeployClient.CodeInfo deployConfig = new BundleDeployConfigSource(config).build();
            if (deployConfig != null) {
                this.deployConfig = deployConfig;
                binding.secondEditText.setText(deployConfig.addrApi);
                binding.secondEditText.setEnabled(false);
                binding.firstEditText.setText(deployConfig.code);
                binding.firstEditText.setEnabled(false);
            }
        }
        // Runs last, so a code already held by the client replaces the text in both fields.
        prefillFields();
    }
}
