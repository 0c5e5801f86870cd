/*
 * Thin Unity-facing wrapper forwarding reachability and signal queries to the current activity,
 * which must be a NetworkStatusActivity or the cast throws.
 */
package jp.belmeria.networkstatus;

import com.unity3d.player.UnityPlayer;

public class NetworkStatusPlugin {
    private String mGameObject;
    static final String TAG = "NetworkStatusPlugin";
    static int reachability;

    public void Init(String gameObject) {
        mGameObject = gameObject;
        this.GetReachability();
    }

    public void Destroy()
    {

    }

    /**
     * Posts the check to the UI thread and returns the static field at once, so off that thread
     * the result can come from the previous call.
     */
    public int GetReachability() {
        final NetworkStatusActivity activity = (NetworkStatusActivity)UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                reachability = activity.GetReachability();
            }
        });
        return reachability;
    }

    public int GetSignalStrength() {
        NetworkStatusActivity activity = (NetworkStatusActivity)UnityPlayer.currentActivity;
        return activity.GetSignalStrength();
    }
}
