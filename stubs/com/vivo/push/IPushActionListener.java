// Stand-in for vivo's push SDK (served by no reachable registry).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
