package ir.tapsell.sdk.network.requestmodels;

import java.io.Serializable;

/**
 * Extra user information a suggestion request may carry; nothing fills it in this build.
 */
public class UserExtraInfo implements Serializable {
}
