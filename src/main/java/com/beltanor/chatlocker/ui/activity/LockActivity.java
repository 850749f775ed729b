/*
 * Shows a PIN and fingerprint lock screen, built with the PFLockScreen library, under a banner ad.
 * onCreate reads showLock into the static isChatLocked, then asks the pin-code view model whether
 * an encryption key exists. If one exists, the fragment authenticates against the code stored in
 * preferences; otherwise it creates a 4-digit code and saves it. A successful unlock over a chat
 * marks the application shown and finishes the task's activities, while an unlock from the app
 * opens MainActivity. Back is ignored, and destroying the activity clears the application's shown
 * flag.
 */
package com.beltanor.chatlocker.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.beltanor.chatlocker.ChatLockerApplication;
import com.beltanor.chatlocker.R;
import com.beltanor.chatlocker.helper.PreferenceSettings;
import com.beautycoder.pflockscreen.PFFLockScreenConfiguration;
import com.beautycoder.pflockscreen.fragments.PFLockScreenFragment;
import com.beautycoder.pflockscreen.security.PFResult;
import com.beautycoder.pflockscreen.viewmodels.PFPinCodeViewModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class LockActivity extends AppCompatActivity {


    /**
     * Static, so it is shared across instances. It is set in each onCreate from showLock and reset
     * after a chat unlock.
     */
    public static boolean isChatLocked = false;
    private Bundle mBundle;

    // ads initialization
    private AdView adView;
    private FrameLayout mBannerAdLayout;

    /**
     * Attached in both modes, because showLockScreenFragment sets it unconditionally. It only
     * fires when a new code is created.
     */
    private final PFLockScreenFragment.OnPFLockScreenCodeCreateListener mCodeCreateListener =
            new PFLockScreenFragment.OnPFLockScreenCodeCreateListener() {

                @Override
                public void onCodeCreated(String encodedCode) {
                    Toast.makeText(LockActivity.this, "Code created", Toast.LENGTH_SHORT).show();
                    // Stores the encoded code that later auth-mode runs pass to setEncodedPinCode.
                    PreferenceSettings.saveToPref(LockActivity.this, encodedCode);

                    // send it to the main activity
                    startMainActivity();

                }

                @Override
                public void onNewCodeValidationFailed() {
                    Toast.makeText(LockActivity.this, "Code validation error", Toast.LENGTH_SHORT).show();
                }
            };

    private final PFLockScreenFragment.OnPFLockScreenLoginListener mLoginListener
            = new PFLockScreenFragment.OnPFLockScreenLoginListener() {

        @Override
        public void onCodeInputSuccessful() {
            // Opened by the service over a chat: marking the application shown stops relocking on
            // the next conversation event. finishAffinity then closes this activity and those
            // below it with the same affinity.
            if(isChatLocked){
                Log.e("SHOW_LOCK_WHATS"," "+isChatLocked);
                ((ChatLockerApplication)getApplication()).setShown(true);
                isChatLocked = false;
                finishAffinity();
            }else{
                Log.e("SHOW_LOCK_MAIN"," "+isChatLocked);
                // Opened from the app itself, so the unlock continues to MainActivity.
                startMainActivity();
            }
        }

        @Override
        public void onFingerprintSuccessful() {
            // Handled the same way as a successful PIN entry.
            if(isChatLocked){
                Log.e("SHOW_LOCK_WHATS"," "+isChatLocked);
                ((ChatLockerApplication)getApplication()).setShown(true);
                isChatLocked = false;
                finishAffinity();
            }else{
                Log.e("SHOW_LOCK_MAIN"," "+isChatLocked);
                startMainActivity();
            }
        }

        @Override
        public void onPinLoginFailed() {
            Toast.makeText(LockActivity.this, "Pin failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFingerprintLoginFailed() {
            Toast.makeText(LockActivity.this, "Fingerprint failed", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        // ads load
        mBannerAdLayout = findViewById(R.id.banner_container);
        // The ad view is created in code and added to the container before loadBanner sets its
        // size.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mBannerAdLayout.addView(adView);
        loadBanner();

        // With no extras, or no showLock extra, the lock acts as the app's own entry lock.
        mBundle = getIntent().getExtras();
        if (null != mBundle) {
            isChatLocked = mBundle.getBoolean("showLock",false);
        } else {
            isChatLocked = false;
        }

            // The fragment appears only after the key-existence check reports back.
            showLockScreenFragment();

    }


    /**
     * Load banner ads to banner ad unit
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // Set the adSize.
        adView.setAdSize(adSize);
        // Start loading the ad.
        adView.loadAd(adRequest);

    }

    // Determine the screen width (in dp) to use for ad width.
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converting pixels to dp, for example 1080 px at density 2.625 gives 411.43, truncated to
        // 411 dp.
        int adWidth = (int) (adWidthPixels / density);

        // The SDK picks the anchored banner's height for that width and the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The empty body means back cannot dismiss the lock without a code.
     */
    @Override
    public void onBackPressed() {

        // do nothing


    }

   @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ChatLockerApplication)getApplication()).setShown(false);
        Log.e("CHAT_LOCKER","ON_DESTROY");


   }

    @SuppressWarnings("ConstantConditions")
    private void showLockScreenFragment() {
        // Asynchronous check. The observer is bound to this activity's lifecycle, so callbacks
        // stop after destroy.
        new PFPinCodeViewModel().isPinCodeEncryptionKeyExist().observe(this,
                new Observer<PFResult<Boolean>>() {
                    @Override
                    public void onChanged(PFResult<Boolean> result) {
                        // A null or error result leaves the screen without a fragment, and only
                        // the error case shows a toast.
                        if (result == null) {
                            return;
                        }

                        if (result.getError() != null) {
                            Toast.makeText(LockActivity.this, "Can not get pin code info", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // True means a code was created earlier, so auth mode is used.
                        showLockScreenFragment(result.getResult());
                    }
                });
    }

    private void showLockScreenFragment(final boolean isPinExist) {
        // The code is 4 digits, is entered twice when first created, and fingerprint login is
        // allowed.
        final PFFLockScreenConfiguration.Builder builder = new PFFLockScreenConfiguration.Builder(this)
                .setTitle(isPinExist ? "Unlock with your pin code or fingerprint" : "Create Code")
                .setCodeLength(4)
                .setNewCodeValidation(true)
                .setNewCodeValidationTitle("Please confirm code again")
                .setUseFingerprint(true);
        final PFLockScreenFragment fragment = new PFLockScreenFragment();
        builder.setMode(isPinExist ?
                PFFLockScreenConfiguration.MODE_AUTH :
                PFFLockScreenConfiguration.MODE_CREATE);
        // Auth mode needs the stored encoded code and the login listener, while create mode needs
        // neither.
        if (isPinExist) {
            fragment.setEncodedPinCode(PreferenceSettings.getCode(LockActivity.this));
            fragment.setLoginListener(mLoginListener);
        }

        fragment.setConfiguration(builder.build());
        fragment.setCodeCreateListener(mCodeCreateListener);
        // replace removes any fragment already in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_view, fragment)
                .commit();

    }

    public void startMainActivity(){
        Intent intent = new Intent(LockActivity.this,MainActivity.class);
        startActivity(intent);
        // Finishing keeps the lock off the back stack, so back from MainActivity doesn't return to
        // it.
        finish();

    }


    public void closeActivity(){

        // Closes the lock without opening another screen.
        finish();

    }


}
