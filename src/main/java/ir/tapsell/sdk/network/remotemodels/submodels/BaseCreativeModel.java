/*
 * A base for creative models, where each subclass decides isSupported for itself.
 */
package ir.tapsell.sdk.network.remotemodels.submodels;

import java.io.Serializable;

public abstract class BaseCreativeModel implements Serializable{

    public BaseCreativeModel() {
    }

    public abstract boolean isSupported();
}
