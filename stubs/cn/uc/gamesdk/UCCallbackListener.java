// Stand-in for the UC game SDK (sign-in and billing service): not the real SDK, only enough for the project code to run.
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {

    void callback(int statuscode, T data);
}
