// Stand-in for Google Play services' WebImage (not the real library).
package com.google.android.gms.common.images

import android.net.Uri

class WebImage(val url: Uri)
