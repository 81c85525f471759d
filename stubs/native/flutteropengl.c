/* Stand-in for the native audio engine and renderer (placeholder). */
