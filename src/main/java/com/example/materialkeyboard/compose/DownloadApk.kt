package com.example.materialkeyboard.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.materialkeyboard.updates.ApkInstaller
import com.example.materialkeyboard.updates.AppUpdate
import java.io.File

// Downloads the update's APK and reports each progress value as a busy download state.
internal suspend fun downloadApk(
    ctx: Context,
    u: AppUpdate,
    dl: MutableState<Dl>,
): File = ApkInstaller.download(ctx, u) { p -> dl.value = Dl.Busy(p) }
