package ng.quantumcloud.frsc

import android.content.Context

// The page's "Android" bridge; the page calls none of its members yet.
class MonitorBridge(context: Context)
