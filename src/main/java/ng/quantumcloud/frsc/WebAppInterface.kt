package ng.quantumcloud.frsc

import android.content.Context

// The page's "AndroidInterface" bridge; the page calls none of its members yet.
class WebAppInterface(context: Context)
