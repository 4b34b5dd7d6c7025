/*
 * Callback that GCMRegister invokes on the main thread with the token it saved.
 */
package android.deliveryboy.com.gcm;

public interface OntaskCompleted {
    public void SyntaskResult(String result);
}
