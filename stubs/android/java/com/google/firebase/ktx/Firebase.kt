// Stand-in for Firebase KTX (com.google.firebase.ktx): the entry point the extension properties hang on.
package com.google.firebase.ktx

object Firebase
