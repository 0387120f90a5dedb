/*
 * Runs one microphone permission request and then closes. onCreate either finishes at once when
 * RECORD_AUDIO is already granted or starts the request. The system's answer arrives in
 * onRequestPermissionsResult, which shows a toast. On a grant it passes the running keyboard
 * service to InAppVoiceEngine, and on a denial it opens this app's details page in Settings.
 */
package com.example.materialkeyboard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

/**
 * Requests the microphone runtime permission through a visible Activity.
 * When granted, voice input resumes on the running keyboard service; when
 * denied, the app's settings screen is opened.
 */
class MicPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the earlier request is still pending; don't ask again.
        if (savedInstanceState != null) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Already granted, so there is nothing to ask and the activity closes without any
            // message.
            finish()
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ) {
            // firstOrNull treats an empty result array, which a cancelled request can deliver, as
            // a denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    this,
                    "Microfone liberado. Toque no microfone para ditar.".tr(),
                    Toast.LENGTH_LONG
                ).show()
                // Resume voice input on the keyboard service, if one is running.
                VoiceRecognitionHelper.getService()?.let {
                    InAppVoiceEngine.onPermissionGrantedResume(it)
                }
            } else {
                Toast.makeText(
                    this,
                    "Ative a permissão do microfone nas configurações do app.".tr(),
                    Toast.LENGTH_LONG
                ).show()
                try {
                    // The package: URI selects this app's own details page.
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    )
                } catch (e: Exception) {
                    // The settings screen couldn't be opened; nothing more to do.
                }
            }
        }
        // Reached for every result, matching or not, so the activity never stays open after a
        // request returns.
        finish()
    }

    private companion object {
        /**
         * Request code checked in onRequestPermissionsResult to recognise this activity's own
         * request.
         */
        const val REQ = 78
    }
}
