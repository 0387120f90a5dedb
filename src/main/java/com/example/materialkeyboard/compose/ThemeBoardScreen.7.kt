package com.example.materialkeyboard.compose
