// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {

    int userID;
    int animationTime;

    public int getUserID() {
        return userID;
    }

    public int animate(int time) {
        animationTime = time;
        // A fixed 0 here, unlike M3G, which returns a validity interval.
        return 0;
    }
}
