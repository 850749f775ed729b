// Stand-in for the PFLockScreen library (com.beautycoder.pflockscreen): a title and a number
// entry made in code. It acts once the entry holds the configured number of digits, and in auth
// mode it can also take a fingerprint through Android's FingerprintManager.
package com.beautycoder.pflockscreen.fragments;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beautycoder.pflockscreen.PFFLockScreenConfiguration;
import com.beautycoder.pflockscreen.viewmodels.PFPinCodeViewModel;

import java.security.GeneralSecurityException;

public class PFLockScreenFragment extends Fragment implements TextWatcher {

    public interface OnPFLockScreenCodeCreateListener {
        void onCodeCreated(String encodedCode);

        void onNewCodeValidationFailed();
    }

    public interface OnPFLockScreenLoginListener {
        void onCodeInputSuccessful();

        void onFingerprintSuccessful();

        void onPinLoginFailed();

        void onFingerprintLoginFailed();
    }

    private PFFLockScreenConfiguration configuration;
    private String encodedPinCode;
    private OnPFLockScreenLoginListener loginListener;
    private OnPFLockScreenCodeCreateListener codeCreateListener;
    private String firstCode;
    private TextView titleView;

    public void setConfiguration(PFFLockScreenConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setEncodedPinCode(String encodedPinCode) {
        this.encodedPinCode = encodedPinCode;
    }

    public void setLoginListener(OnPFLockScreenLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public void setCodeCreateListener(OnPFLockScreenCodeCreateListener codeCreateListener) {
        this.codeCreateListener = codeCreateListener;
    }

    /**
     * The stub builds a title above a plain numeric EditText and acts through its text watcher,
     * whereas PFLockScreen draws its own number keypad and code dots.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(requireContext());
        titleView.setText(configuration.title);
        EditText codeView = new EditText(requireContext());
        codeView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        codeView.addTextChangedListener(this);
        layout.addView(titleView);
        layout.addView(codeView);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintManager fingerprintManager = requireContext().getSystemService(FingerprintManager.class);
        if (configuration.useFingerprint && configuration.mode == PFFLockScreenConfiguration.MODE_AUTH
                && fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints()) {
            fingerprintManager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    loginListener.onFingerprintSuccessful();
                }

                @Override
                public void onAuthenticationFailed() {
                    loginListener.onFingerprintLoginFailed();
                }
            }, null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable entry) {
        if (entry.length() != configuration.codeLength) {
            return;
        }
        String code = entry.toString();
        entry.clear();
        try {
            if (configuration.mode == PFFLockScreenConfiguration.MODE_AUTH) {
                if (PFPinCodeViewModel.encodePin(code).equals(encodedPinCode)) {
                    loginListener.onCodeInputSuccessful();
                } else {
                    loginListener.onPinLoginFailed();
                }
            } else if (configuration.newCodeValidation && firstCode == null) {
                firstCode = code;
                titleView.setText(configuration.newCodeValidationTitle);
            } else if (!configuration.newCodeValidation || firstCode.equals(code)) {
                codeCreateListener.onCodeCreated(PFPinCodeViewModel.encodePin(code));
            } else {
                firstCode = null;
                titleView.setText(configuration.title);
                codeCreateListener.onNewCodeValidationFailed();
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
