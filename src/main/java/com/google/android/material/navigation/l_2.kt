package com.google.android.material.navigation

/** A navigation item selection listener (only its type is checked). */
interface l_2
