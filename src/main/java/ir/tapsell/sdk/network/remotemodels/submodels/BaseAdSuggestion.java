/*
 * A generic ad suggestion, filled by Gson from JSON, that holds the fields every suggestion shares
 * plus a typed creative. It also decides whether the suggestion applies on this device and reports
 * its lifecycle states to the server. isValidForThisUser compares the validation rule with the
 * installed applications. Each public report method runs once per instance, guarded by its flag,
 * and then calls a protected set method. That method posts the state through WebServices and
 * queues it for a later send on failure or when there is no network. The doing and done steps also
 * record direct suggestions locally and, for a tracker of type 1, store an install-check item on
 * the database thread.
 */
package ir.tapsell.sdk.network.remotemodels.submodels;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import ir.tapsell.sdk.TapsellDatabase;
import ir.tapsell.sdk.core.TapsellTrackerThread;
import com.google.gson.annotations.SerializedName;
import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.models.CheckAppInstallationItem;
import ir.tapsell.sdk.network.remote.TapsellRequestBuilder;
import ir.tapsell.sdk.network.remote.WebServices;
import ir.tapsell.sdk.utils.AdSuggestionDoneReportCallback;
import ir.tapsell.sdk.utils.ClientDoneAndDoingRecorder;
import ir.tapsell.sdk.utils.DatabaseHelper;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * T is the creative type; each subclass fixes it, so getCreative returns the concrete model
 * without a cast.
 */
public abstract class BaseAdSuggestion<T extends BaseCreativeModel> implements Serializable {
    /**
     * These are the state codes passed to updateSuggestionState and queueSuggestionState by the
     * set methods below; completion is reported as STATE_DONE_AND_GET_REWARD.
     */
    public static final int STATE_DOING = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_DONE_AND_GET_REWARD = 4;
    public static final int STATE_FILLED = 5;

    /**
     * This id is the key for every server report, and when it is null setAdIsFilled and
     * setAdIsDoing send nothing.
     */
    @SerializedName("suggestionId")
    private UUID suggestionId;

    @SerializedName("callToActionId")
    private UUID callToActionId;

    @SerializedName("iconUrl")
    private String iconUrl;

    @SerializedName("title")
    private String title;

    /**
     * A null rule, or a rule with a null type, makes isValidForThisUser return true.
     */
    @SerializedName("suggestionValidationRule")
    private SuggestionValidationRuleModel suggestionValidationRule;

    /**
     * Only a tracker whose type is 1 makes the doing and done steps add an install-check item.
     */
    @SerializedName("tracker")
    private TrackerModel tracker;

    /**
     * Because the field is boxed, it stays null when the JSON leaves it out.
     */
    @SerializedName("expirationTimeInMillis")
    private Long expirationTimeInMillis;

    @SerializedName("description")
    private String description;

    /**
     * The concrete type comes from the subclass's type argument, for example BannerCreativeModel
     * for BannerAdSuggestion.
     */
    @SerializedName("creative")
    private T creative;

    /**
     * These three flags make each report happen once; they are non-transient and carry a
     * SerializedName, so a copy restored by Java serialization or Gson keeps them and does not
     * report again.
     */
    @SerializedName("filledIsReported")
    private boolean filledIsReported = false;
    @SerializedName("doingIsReported")
    private boolean doingIsReported = false;
    @SerializedName("doneIsReported")
    private boolean doneIsReported = false;


    public BaseAdSuggestion() {
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public void setSuggestionId(UUID suggestionId) {
        this.suggestionId = suggestionId;
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public void setCallToActionId(UUID callToActionId) {
        this.callToActionId = callToActionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public SuggestionValidationRuleModel getSuggestionValidationRule() {
        return suggestionValidationRule;
    }

    public void setSuggestionValidationRule(SuggestionValidationRuleModel suggestionValidationRule) {
        this.suggestionValidationRule = suggestionValidationRule;
    }

    public TrackerModel getTracker() {
        return tracker;
    }

    public void setTracker(TrackerModel tracker) {
        this.tracker = tracker;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Returns whether the suggestion applies on this device. Types 1 and 4, and any type not
     * listed, pass; types 2 and 3 depend on the installed applications.
     */
    public boolean isValidForThisUser(Context context) {
        if (suggestionValidationRule == null || suggestionValidationRule.getType() == null)
            return true;
        // The null check above is needed because switching on a null Integer would throw when it
        // is unboxed.
        switch (suggestionValidationRule.getType()) {
            case 1:
                return true;
            case 2:
                // valid only if the required app is installed with at least the minimum version
                if (suggestionValidationRule.getPackageName() != null) {
                    PackageManager pm = context.getPackageManager();
                    // A package that is not installed just ends the loop without a match, so
                    // NameNotFoundException can only come from the getPackageInfo lookup that
                    // follows a match.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo packageInfo : packages) {
                        if (suggestionValidationRule.getPackageName().equals(packageInfo.packageName)) {
                            try {
                                // With no minimum, the installed package is enough; otherwise
                                // versionCode must reach the minimum, so a minimum of 10 passes
                                // versionCode 10 or 12 but fails 9.
                                return suggestionValidationRule.getMinVersion() == null || pm.getPackageInfo(packageInfo.packageName, 0).versionCode >= suggestionValidationRule.getMinVersion();
                            } catch (PackageManager.NameNotFoundException e) {
                                ExceptionUtils.sendStackTraceToLog("AppSuggestion", e);
                                return false;
                            }
                        }
                    }
                    // The named package is not installed, so the suggestion does not apply.
                    return false;
                }
                // No package is named, so there is nothing to check and the suggestion passes.
                return true;
            case 3:
                // valid unless the app is already installed with a sufficient version
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(suggestionValidationRule.getPackageName())) {
                        try {
                            // With the package installed, passes only when a minimum other than -1
                            // is set and versionCode is below it. For example, a minimum of 10 with
                            // versionCode 7 gives true, and versionCode 12 gives false. No minimum,
                            // or a minimum of -1, gives false.
                            return suggestionValidationRule.getMinVersion() != null && suggestionValidationRule.getMinVersion().intValue() != -1 && pm.getPackageInfo(packageInfo.packageName, 0).versionCode < suggestionValidationRule.getMinVersion();
                        } catch (PackageManager.NameNotFoundException e) {
                            ExceptionUtils.sendStackTraceToLog("AppSuggestion", e);
                            // A failed lookup counts as not installed and returns true here, while
                            // case 2 returns false in the same situation.
                            return true;
                        }
                    }
                }
                // The package is not installed, or no package is named, so the suggestion stays
                // valid.
                return true;
            case 4:
                return true;
        }
        // Any type outside 1 to 4 also passes.
        return true;
    }

    public Long getExpirationTimeInMillis() {
        return expirationTimeInMillis;
    }

    public void setExpirationTimeInMillis(Long expirationTimeInMillis) {
        this.expirationTimeInMillis = expirationTimeInMillis;
    }

    public T getCreative() {
        return creative;
    }

    public void setCreative(T creative) {
        this.creative = creative;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sends STATE_FILLED once per instance. The flag is set before the send, so this method never
     * retries a failed send; the queued copy covers it.
     */
    public void reportAdIsFilled(Context context) {
        if (!filledIsReported) {
            filledIsReported = true;
            setAdIsFilled(context);
        }
    }

    /**
     * Works like reportAdIsFilled for the doing state: a second call does nothing, even if the
     * first send failed.
     */
    public void reportAdIsDoing(Context context) {
        if (!doingIsReported) {
            doingIsReported = true;
            setAdIsDoing(context);
        }
    }

    /**
     * The callback is reached only through setAdIsDone's request, so a second call, or a null
     * suggestion id, never invokes it.
     */
    public void reportAdIsDone(Context context, final AdSuggestionDoneReportCallback callback) {
        if (!doneIsReported) {
            doneIsReported = true;
            setAdIsDone(context, callback);
        }
    }

    /**
     * Posts STATE_FILLED for the suggestion id. Success needs no action; failure is logged, and
     * both failure and no network queue the state under the application context for a later send.
     */
    protected void setAdIsFilled(final Context context) {
        if (getSuggestionId() != null) {
            // The anonymous callback keeps this suggestion and the caller's context reachable
            // until the request finishes.
            WebServices.updateSuggestionState(context, getSuggestionId(), STATE_FILLED, new WebServices.Callback<String>() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    ExceptionUtils.sendStackTraceToLog(throwable);
                    TapsellRequestBuilder.queueSuggestionState(context.getApplicationContext(), getSuggestionId().toString(), STATE_FILLED);
                }

                @Override
                public void onNoNetwork() {
                    TapsellRequestBuilder.queueSuggestionState(context.getApplicationContext(), getSuggestionId().toString(), STATE_FILLED);
                }
            });
        }
    }

    /**
     * Follows the same send-or-queue path as setAdIsFilled with STATE_DOING. Before that, it
     * records the state locally for direct suggestions and, when the tracker type is 1, adds an
     * install-check entry.
     */
    protected void setAdIsDoing(final Context context) {
        if (getSuggestionId() != null) {
            // Only DirectAdSuggestion instances update the local doing record.
            if (this instanceof DirectAdSuggestion)
                ClientDoneAndDoingRecorder.recordDoingState(context.getApplicationContext());

            if (getTracker() != null && getTracker().getType() != null && getTracker().getType().intValue() == 1) {

                // The database work goes to the database access thread. The Runnable builds the
                // item from this suggestion when it runs, not when it is posted, so it sees any
                // field changes made in between.
                DatabaseHelper.runOnDbAccessThread(new Runnable() {
                    @Override
                    public void run() {
                        CheckAppInstallationItem appInstallationItem = CheckAppInstallationItem.from(BaseAdSuggestion.this);
                        TapsellDatabase.getInstance().addCheckAppInstallation(context.getApplicationContext(), appInstallationItem);
                        // This runs after the item has been added, inside the same task, and
                        // starts the tracker thread only if one is needed.
                        TapsellTrackerThread.runNewThreadIfNeeded(context.getApplicationContext());
                    }
                });
            }

            WebServices.updateSuggestionState(context, getSuggestionId(), STATE_DOING, new WebServices.Callback<String>() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    ExceptionUtils.sendStackTraceToLog(throwable);
                    TapsellRequestBuilder.queueSuggestionState(context.getApplicationContext(), getSuggestionId().toString(), STATE_DOING);
                }

                @Override
                public void onNoNetwork() {
                    TapsellRequestBuilder.queueSuggestionState(context.getApplicationContext(), getSuggestionId().toString(), STATE_DOING);
                }
            });
        }
    }

    /**
     * Completion sends STATE_DONE_AND_GET_REWARD and passes each outcome to the callback:
     * onSuccess after a successful post, and onFailure or onNoNetwork after the state is queued.
     */
    protected void setAdIsDone(final Context context, final AdSuggestionDoneReportCallback callback) {
        if (getSuggestionId() != null) {
            if (this instanceof DirectAdSuggestion)
                ClientDoneAndDoingRecorder.recordDoneState(context.getApplicationContext());

            WebServices.updateSuggestionState(context, getSuggestionId(), STATE_DONE_AND_GET_REWARD, new WebServices.Callback<String>() {
                @Override
                public void onSuccess(String result) {
                    // A null callback is allowed, and every outcome checks for it before calling
                    // it.
                    if (callback != null)
                        callback.onSuccess(context);
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    ExceptionUtils.sendStackTraceToLog(throwable);
                    TapsellRequestBuilder.queueSuggestionState(context.getApplicationContext(), getSuggestionId().toString(), STATE_DONE_AND_GET_REWARD);
                    if (callback != null)
                        callback.onFailure(context);
                }

                @Override
                public void onNoNetwork() {
                    TapsellRequestBuilder.queueSuggestionState(context.getApplicationContext(), getSuggestionId().toString(), STATE_DONE_AND_GET_REWARD);
                    if (callback != null)
                        callback.onNoNetwork(context);
                }
            });
        }
        // Unlike in setAdIsDoing, this tracker step sits outside the suggestion id check, so it
        // runs even when the id is null.
        if (getTracker() != null && getTracker().getType() != null && getTracker().getType().intValue() == 1) {

            DatabaseHelper.runOnDbAccessThread(new Runnable() {
                @Override
                public void run() {
                    CheckAppInstallationItem appInstallationItem = CheckAppInstallationItem.from(BaseAdSuggestion.this);
                    TapsellDatabase.getInstance().addCheckAppInstallation(context.getApplicationContext(), appInstallationItem);
                    TapsellTrackerThread.runNewThreadIfNeeded(context.getApplicationContext());
                }
            });
        }
    }

}
