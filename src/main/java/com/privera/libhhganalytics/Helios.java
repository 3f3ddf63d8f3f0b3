package com.privera.libhhganalytics;

import android.content.Context;
import android.support.annotation.Nullable;

import com.privera.helios.model.LedgerEventsItemEventParamsDevice;
import com.privera.helios.model.LedgerEventsItemEventParamsUser;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facade over the ApiGatewayConnection singleton that builds typed events and tracks the active
 * user. Every Helios instance writes into that same shared connection.
 */
public class Helios {

    /**
     * Passed into every Event built by createEvent, including the minimal fallback event.
     */
    private static final String VERSION = "0.3.0";

    // Progression constants
    private static final String PARAMETER_NEW_LEVEL = "new_level";
    private static final String PARAMETER_PREVIOUS_LEVEL = "previous_level";
    private static final String PARAMETER_PROGRESSION_NAME = "progression_name";
    private static final String PARAMETER_PROGRESSION_TARGET = "target";
    /**
     * Parameter keys are sent as written, so renaming one changes the field name on recorded
     * events.
     */
    private static final String PARAMETER_PROGRESSION_CURRENT = "curr";
    private static final String PARAMETER_PROGRESSION_DELTA = "delta";
    private static final String PARAMETER_PROGRESSION_MAX = "max";
    private static final String PARAMETER_REVENUE_AMOUNT = "revenue_amount";

    // Advertisement constants
    private static final String PARAMETER_AD_NAME = "ad_name";

    // UI constants
    private static final String PARAMETER_UI_BUTTON_NAME = "button_name";

    // Events (generic)
    private static final String EVENT_SESSION = "_Session";
    /**
     * Event and instance names start with an underscore. transformNameNoUnderscore prefixes
     * caller-supplied names that begin with one, so callers cannot collide with these.
     */
    private static final String EVENT_USER_SESSION = "_UserSession";
    private static final String EVENT_PROGRESSION = "_Progression";
    private static final String EVENT_UI_VIEW = "_UiView";
    private static final String EVENT_UI_CLICK = "_UiClick";

    // Events (specific)
    private static final String EVENT_MISSION_START = "_MissionStart";
    private static final String EVENT_MISSION_END = "_MissionEnd";
    private static final String EVENT_FTUE_STEP = "_FtueStep";
    private static final String EVENT_TUTORIAL_COMPLETE = "_TutorialComplete";
    private static final String EVENT_PURCHASE = "_Purchase";
    private static final String EVENT_PURCHASE_IAP = "_PurchaseIap";
    private static final String EVENT_COLLECT_EARNINGS = "_CollectEarnings";
    private static final String EVENT_TAPJOY_REWARD = "_TapjoyReward";
    private static final String EVENT_SUPERSONIC_REWARD = "_SupersonicReward";
    private static final String EVENT_ADVERTISEMENT = "_Advertisement";

    // Instances (generic)
    private static final String INSTANCE_SESSION_GAME_LAUNCH = "_gameLaunch";
    private static final String INSTANCE_SESSION_GAME_CLOSE = "_gameClose";
    private static final String INSTANCE_USER_SESSION_START = "_start";
    private static final String INSTANCE_USER_SESSION_UPDATE = "_update";
    private static final String INSTANCE_USER_SESSION_END = "_end";
    private static final String INSTANCE_PROGRESSION_USER = "_user";
    private static final String INSTANCE_PROGRESSION_CAMPAIGN = "_campaign";

    // Logging
    private static final Logger LOGGER = Logger.getLogger(Helios.class.getName());

    /**
     * Null until configureDevice runs. Events created before that carry a null device.
     */
    private LedgerEventsItemEventParamsDevice deviceInfo;
    /**
     * Set only through activateUser and cleared by gameClose. It determines the user block copied
     * into each new event.
     */
    private User currentUser;

    /**
     * Constructor with app context.
     *
     * @param appId         application id
     * @param apiKey        api key
     * @param appContext    application context
     */
    public Helios(String appId, String apiKey, Context appContext) {

        Helios.LOGGER.log(Level.INFO, "Creating Helios API.");
        // The key is set statically before getInstance, so the singleton sees it on first use.
        ApiGatewayConnection.setApiKey(apiKey);
        ApiGatewayConnection oApiGateway = ApiGatewayConnection.getInstance();
        oApiGateway.setAppId(appId);

        if (null != appContext) {

            oApiGateway.setApplicationContext(appContext);
        }
    }

    /**
     * Constructor w/o app context.
     *
     * @param appId     application id
     * @param apiKey    api key
     */
    public Helios(String appId, String apiKey) {

        Helios.LOGGER.log(Level.INFO, "Creating Helios API (no context).");
        // Same order as the context constructor. No application context is set here.
        ApiGatewayConnection.setApiKey(apiKey);
        ApiGatewayConnection oApiGateway = ApiGatewayConnection.getInstance();
        oApiGateway.setAppId(appId);
    }

    /**
     * Configures the system.
     *
     * @param aiParameters system parameters
     */
    public static void configureSystem(int[] aiParameters) {

        Helios.LOGGER.log(Level.INFO, "Configuring Helios System.");
        // Static and forwards to the shared connection, so the parameters apply to every Helios
        // instance.
        ApiGatewayConnection.configureSystem(aiParameters);
    }

    /**
     * Configures specific objects (forwards to the system configuration).
     *
     * @param aiParameters object parameters
     */
    public void configureObjects(int[] aiParameters) {

        Helios.LOGGER.log(Level.INFO, "Configuring Helios Objects.");
        // Forwards to the same system configuration as configureSystem. Calling both lets the
        // later call take effect last, whatever ApiGatewayConnection does with repeated calls.
        ApiGatewayConnection.configureSystem(aiParameters);
    }

    /**
     * Configures device information. Can be called multiple times when data needs refreshing.
     * Null values are stored as empty strings.
     *
     * @param deviceId          device id
     * @param deviceModel       device model (i.e. Android: android.os.Build.MODEL )
     * @param deviceVersion     OS version
     * @param deviceVendorId    vendor id
     * @param deviceAdId        vendor ad id
     * @param adTrackingEnabled advertisement tracking enabled (currently not used)
     */
    public void configureDevice(String deviceId, String deviceModel,
                                String deviceVersion, String deviceVendorId, String deviceAdId,
                                boolean adTrackingEnabled) {

        Helios.LOGGER.log(Level.INFO, "Configuring Helios Device.");

        // The device object is created once and then updated in place. Events already created may
        // hold this same reference unless Event copies it.
        if (null == this.deviceInfo) {

            this.deviceInfo = new LedgerEventsItemEventParamsDevice();
        }

        // Each field is replaced on every call, so omitting a value with null clears it to ""
        // instead of keeping the old one.
        if (null == deviceId) {

            this.deviceInfo.setId("");
        } else {

            this.deviceInfo.setId(deviceId);
        }

        if (null == deviceModel) {

            this.deviceInfo.setModel("");
        } else {

            this.deviceInfo.setModel(deviceModel);
        }

        if (null == deviceVersion) {

            this.deviceInfo.setVersion("");
        } else {

            this.deviceInfo.setVersion(deviceVersion);
        }

        if (null == deviceVendorId) {

            this.deviceInfo.setVendorId("");
        } else {

            this.deviceInfo.setVendorId(deviceVendorId);
        }

        if (null == deviceAdId) {

            this.deviceInfo.setAdId("");
        } else {

            this.deviceInfo.setAdId(deviceAdId);
        }
    }

    /**
     * Creates a new user object bound to specified user id. Activation required for changes
     * to be active.
     *
     * @param userId    user id
     * @return created user object
     */
    public User newUser(String userId) {

        // The user is only bound to this Helios. It becomes current only when User.record calls
        // activateUser.
        return new User(userId, this);
    }

    /**
     * Get the current active user object or null if none was created/activated.
     *
     * @return current active user object or null if none was created/activated.
     */
    @Nullable
    public User getCurrentUser()
    {
        return this.currentUser;
    }

    /**
     * Attempts to flush events to API gateway server.
     */
    public void flushCache() {

        try {

            // Exceptions are swallowed so analytics failures never reach game code.
            ApiGatewayConnection.getInstance().flushCache();
        } catch (Exception error) {

            error.printStackTrace();
        }
    }

    /**
     * Creates a custom event. Use only if the other functions do not fill your needs.
     *
     * @param eventIdentifier       name of event
     * @param eventInstanceName     name of event instance
     * @return  event object
     */
    public Event newEvent(String eventIdentifier, String eventInstanceName) {

        // Both names go through transformNameNoUnderscore. For example "_Boss" becomes
        // "_custom_Boss", and null becomes "".
        return this.createEvent(Helios.transformNameNoUnderscore(eventIdentifier),
                Helios.transformNameNoUnderscore(eventInstanceName));
    }

    /**
     * Sends an event indicating the game was launched. Also flushes the cache.
     */
    public void gameLaunch() {

        try {

            // The flush runs before the launch event is created, so the launch event stays cached
            // until a later flush.
            this.flushCache();
            // A session id is created here if none exists yet, because createEvent checks for one.
            Event event = this.createEvent(Helios.EVENT_SESSION, Helios.INSTANCE_SESSION_GAME_LAUNCH);

            // createEvent may return null only when even the fallback Event constructor throws.
            if (null != event) {

                event.record();
            }
        } catch (Exception error) {

            error.printStackTrace();
        }
    }

    /**
     * Sends an event indicating the game was closed. Also flushes the cache and clears the
     * session identifier.
     */
    public void gameClose() {

        try {

            // The session-end event is sent only for a user with a non-empty id, matching the
            // start rule in activateUser.
            if (null != this.currentUser && !"".equals(this.currentUser.getUserId())) {

                Event event = this.createEvent(Helios.EVENT_USER_SESSION, Helios.INSTANCE_USER_SESSION_END);
                if (null != event) {

                    event.record();
                }

                // The user is cleared after the end event, so that event still carries the user's
                // ids.
                this.currentUser = null;
            }

            Event event = this.createEvent(Helios.EVENT_SESSION, Helios.INSTANCE_SESSION_GAME_CLOSE);
            if (null != event) {

                event.record();
            }

            // The flush runs before clearSessionId, so the close events leave with the old
            // session. The next createEvent then starts a new session.
            this.flushCache();
            ApiGatewayConnection.getInstance().clearSessionId();
        } catch (Exception error) {

            error.printStackTrace();
        }
    }

    /**
     * Creates a mission start event.
     *
     * @param missionId id of started mission
     * @return event object describing the record
     */
    public Event missionStart(String missionId) {

        return this.createEvent(Helios.EVENT_MISSION_START, Helios.transformNameNoUnderscore(missionId));
    }

    /**
     * Creates a mission end event.
     *
     * @param missionId id of completed mission
     * @return event object describing the record
     */
    public Event missionEnd(String missionId) {

        return this.createEvent(Helios.EVENT_MISSION_END, Helios.transformNameNoUnderscore(missionId));
    }

    /**
     * Creates a ftue step event.
     *
     * @param ftueStepId    id of completed ftue step
     * @return event object describing the record
     */
    public Event ftueStep(String ftueStepId) {

        return this.createEvent(Helios.EVENT_FTUE_STEP, Helios.transformNameNoUnderscore(ftueStepId));
    }

    /**
     * Creates a tutorial completed event.
     *
     * @param tutorialId    id of completed tutorial
     * @return event object describing the record
     */
    public Event tutorialComplete(String tutorialId) {

        return this.createEvent(Helios.EVENT_TUTORIAL_COMPLETE, Helios.transformNameNoUnderscore(tutorialId));
    }

    /**
     * Creates a tutorial completed event.
     *
     * @return event object describing the record
     */
    public Event tutorialComplete() {

        // "" passes through transformNameNoUnderscore unchanged.
        return this.tutorialComplete("");
    }

    /**
     * Creates an in-app purchase event.
     *
     * @param productId unique identifier of the product received
     * @param income    true income the user spent
     * @return event object describing the purchase
     */
    public Event purchaseIap(String productId, int income) {

        Event event;

        try {

            // createEvent already queues the event with addEvent. The revenue parameter is
            // attached afterwards, and the caller is expected to record it.
            event = this.createEvent(Helios.EVENT_PURCHASE_IAP, Helios.transformNameNoUnderscore(productId));
            if (null != event) {

                event.addParameter(Helios.PARAMETER_REVENUE_AMOUNT, income);
            }
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            // The fallback skips the name transform and the revenue parameter, so a second event
            // is queued without income.
            event = this.createEvent(Helios.EVENT_PURCHASE_IAP, productId);
        }

        return event;
    }

    /**
     * Creates a Tapjoy reward event.
     *
     * @param productId offer type of the reward
     * @param income    revenue amount
     * @return event object describing the reward
     */
    public Event tapjoyReward(String productId, int income) {

        Event event;

        try {

            event = this.createEvent(Helios.EVENT_TAPJOY_REWARD, Helios.transformNameNoUnderscore(productId));
            if (null != event) {

                event.addParameter(Helios.PARAMETER_REVENUE_AMOUNT, income);
            }
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            event = this.createEvent(Helios.EVENT_TAPJOY_REWARD, productId);
        }

        return event;
    }

    /**
     * Creates a Supersonic reward event.
     *
     * @param productId offer type of the reward
     * @param income    revenue amount
     * @return event object describing the reward
     */
    public Event supersonicReward(String productId, int income) {

        Event event;

        try {

            // Same pattern as purchaseIap: the event is transformed, income is added, and on
            // failure a bare event is queued.
            event = this.createEvent(Helios.EVENT_SUPERSONIC_REWARD, Helios.transformNameNoUnderscore(productId));
            if (null != event) {

                event.addParameter(Helios.PARAMETER_REVENUE_AMOUNT, income);
            }
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            event = this.createEvent(Helios.EVENT_SUPERSONIC_REWARD, productId);
        }

        return event;
    }

    /**
     * Creates an event for increases of user level.
     *
     * @param newLevel      new user level
     * @param previousLevel previous user level
     * @return event object describing the level up
     */
    public Event userLevelUp(int newLevel, int previousLevel) {

        Event event;

        try {

            event = this.createEvent(Helios.EVENT_PROGRESSION, Helios.INSTANCE_PROGRESSION_USER);
            event.addParameter(Helios.PARAMETER_NEW_LEVEL, newLevel);

            // -1 is the sentinel from the one-argument overload, so a real previous level of -1
            // cannot be recorded.
            if (-1 != previousLevel) {

                event.addParameter(Helios.PARAMETER_PREVIOUS_LEVEL, previousLevel);
            }
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            // Reached when createEvent returns null and addParameter throws an NPE. The retry
            // yields an event without level data.
            event = this.createEvent(Helios.EVENT_PROGRESSION, Helios.INSTANCE_PROGRESSION_USER);
        }

        return event;
    }

    /**
     * Creates an event for an increase of user level.
     *
     * @param newLevel  new user level
     * @return event object describing the level up
     */
    public Event userLevelUp(int newLevel) {

        return this.userLevelUp(newLevel, -1);
    }

    /**
     * Creates an event for an increase in campaign progression.
     *
     * @param name  campaign name
     * @param level progress level
     * @return event object describing the progress
     */
    public Event campaignProgression(String name, int level) {

        try {

            // Chaining assumes addParameter returns the Event. A null from createEvent lands in
            // the NPE catch.
            return this.createEvent(Helios.EVENT_PROGRESSION, Helios.INSTANCE_PROGRESSION_CAMPAIGN)
                    .addParameter(Helios.PARAMETER_PROGRESSION_NAME, name)
                    .addParameter(Helios.PARAMETER_NEW_LEVEL, level);
        } catch (NullPointerException error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
        }

        // Every failure path reaches this line, which can queue a second event after the first was
        // already added by createEvent.
        return this.createEvent(Helios.EVENT_PROGRESSION, Helios.INSTANCE_PROGRESSION_CAMPAIGN);
    }

    /**
     * Creates an event for a newly presented UI view.
     *
     * @param name  name of the view
     * @return event object describing the UI view
     */
    public Event uiView(String name) {

        Event event;

        try {

            event = this.createEvent(Helios.EVENT_UI_VIEW, Helios.transformNameNoUnderscore(name));
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            event = this.createEvent(Helios.EVENT_UI_VIEW, name);
        }

        return event;
    }

    /**
     * Creates an event for a clicked UI button.
     *
     * @param name          name of the view
     * @param buttonName    name of the button
     * @return event object describing the UI click
     */
    public Event uiClick(String name, String buttonName) {

        Event event;

        try {

            // buttonName is attached as is, not transformed, while the view name is transformed.
            event = this.createEvent(Helios.EVENT_UI_CLICK, Helios.transformNameNoUnderscore(name))
                    .addParameter(Helios.PARAMETER_UI_BUTTON_NAME, buttonName);
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            event = this.createEvent(Helios.EVENT_UI_CLICK, name);
        }

        return event;
    }

    /**
     * Creates an event for an ad that was presented to the user.
     *
     * @param placement name of the ad presentation location/trigger
     * @param adName    name/id of the ad presented
     * @return event object describing the advertisement presentation
     */
    public Event advertisementReward(String placement, String adName) {

        Event event;

        try {

            // The placement is used as the instance name and adName is stored as a parameter.
            event = this.createEvent(Helios.EVENT_ADVERTISEMENT, Helios.transformNameNoUnderscore(placement))
                    .addParameter(Helios.PARAMETER_AD_NAME, adName);
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            event = this.createEvent(Helios.EVENT_ADVERTISEMENT, placement);
        }

        return event;
    }

    /**
     * Creates an event registering any purchase in the game that does not configure to the other
     * purchase functions (i.e. in-app credit purchases).
     *
     * @param purchaseName  name of the purchase
     * @return event object describing the purchase
     */
    public Event purchase(String purchaseName) {

        Event event;

        try {

            if (null == purchaseName) {

                // The explicit null check keeps the fallback below from passing null as the
                // instance name.
                purchaseName = "";
            }

            event = this.createEvent(Helios.EVENT_PURCHASE, Helios.transformNameNoUnderscore(purchaseName));
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            event = this.createEvent(Helios.EVENT_PURCHASE, purchaseName);
        }

        return event;
    }

    /**
     * Creates a progression event.
     *
     * @param name          progression name
     * @param target        progression target
     * @param currentCounts current progress counts
     * @param maxCounts     maximum progress counts
     * @param deltaCounts   delta counts since last progression
     * @return event object describing the progress
     */
    public Event progression(String name, String target, int currentCounts, int maxCounts, int deltaCounts) {

        Event event;

        try {

            // Parameters are added in the order target, curr, delta, max. deltaCounts is -1 when
            // the short overload is used.
            event = this.createEvent(Helios.EVENT_PROGRESSION, Helios.transformNameNoUnderscore(name))
                    .addParameter(Helios.PARAMETER_PROGRESSION_TARGET, target)
                    .addParameter(Helios.PARAMETER_PROGRESSION_CURRENT, currentCounts)
                    .addParameter(Helios.PARAMETER_PROGRESSION_DELTA, deltaCounts)
                    .addParameter(Helios.PARAMETER_PROGRESSION_MAX, maxCounts);
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            event = this.createEvent(Helios.EVENT_PROGRESSION, name);
        }

        return event;
    }

    /**
     * Creates a progression event with a delta of -1.
     *
     * @param name          progression name
     * @param target        progression target
     * @param currentCounts current progress counts
     * @param maxCounts     maximum progress counts
     * @return event object describing the progress
     */
    public Event progression(String name, String target, int currentCounts, int maxCounts) {

        // -1 marks "no delta", but unlike userLevelUp it is still sent as a parameter.
        return this.progression(name, target, currentCounts, maxCounts, -1);
    }

    /**
     * Creates an event for when the player collects earnings. The parameter specifies whatever
     * events led to the collection.
     *
     * @param possibleTriggersIds   events that triggered earning collection in game
     * @return event object describing the earnings collection
     */
    public Event collectEarnings(String possibleTriggersIds) {

        Event event;

        try {

            event = this.createEvent(Helios.EVENT_COLLECT_EARNINGS, Helios.transformNameNoUnderscore(possibleTriggersIds));
        } catch (Exception error) {

            // Try to recover from error so something is recorded in case an exception occurs.
            error.printStackTrace();
            // In the fallback, a null value reaches createEvent untransformed.
            event = this.createEvent(Helios.EVENT_COLLECT_EARNINGS, possibleTriggersIds);
        }

        return event;
    }

    /**
     * Helper method for parameter processing. Null becomes an empty string and names with a
     * leading underscore get a "_custom" prefix.
     *
     * @param parameter parameter to be processed
     * @return processed parameter
     */
    private static String transformNameNoUnderscore(String parameter) {

        // A single "_" has length 1, so it is left unchanged. "_a" becomes "_custom_a".
        if (null == parameter) {

            parameter = "";
        } else if (1 < parameter.length() && "_".equals(parameter.substring(0, 1))) {

            parameter = "_custom" + parameter;
        }

        return parameter;
    }

    // Internal use methods

    /**
     * Called from user record to create events that indicate a potential switch of the active user.
     *
     * @param userToUse the user to activate
     */
    void activateUser(User userToUse) {

        try {

            // Sameness is judged by user id only. Re-recording a user with the same id, or a
            // different object with that id, counts as a refresh.
            boolean activatingSameUser = (null != userToUse && null != this.currentUser &&
                    userToUse.getUserId().equals(this.currentUser.getUserId()));

            // Send events only if there were user objects present.
            if (null != this.currentUser) {

                // No session-end event is sent for an anonymous user (empty id) or on a refresh.
                if (!activatingSameUser && !"".equals(this.currentUser.getUserId())) {

                    // If the user was NOT just refreshed use close session events
                    Event event = this.createEvent(Helios.EVENT_USER_SESSION, Helios.INSTANCE_USER_SESSION_END);
                    if (null != event) {

                        event.record();
                    }
                }

                // Remove old user
                this.currentUser = null;
            }

            // Add new user & propagate user id
            this.currentUser = userToUse;
            // If userToUse is null this throws an NPE. The catch then leaves currentUser null
            // without propagating a user id.
            ApiGatewayConnection.getInstance().setUserId(this.currentUser.getUserId());

            // Send events only if there is a user object present.
            if (null != this.currentUser) {

                // The start event is created after the swap, so it carries the new user's system
                // ids.
                if (!activatingSameUser && !"".equals(this.currentUser.getUserId())) {

                    // If the user was NOT just refreshed use open session events
                    Event event = this.createEvent(Helios.EVENT_USER_SESSION, Helios.INSTANCE_USER_SESSION_START);
                    if (null != event) {

                        event.record();
                    }
                }

                // An update event is sent on every activation, including refreshes, once any
                // system id has been added. It is not limited to changes.
                if (this.currentUser.hasSystemIds()) {

                    // Send user update event if user ids were set.
                    Event event = this.createEvent(Helios.EVENT_USER_SESSION, Helios.INSTANCE_USER_SESSION_UPDATE);
                    if (null != event) {

                        event.record();
                    }
                }
            }
        } catch (Exception error) {

            // No additional recovery necessary for the activation step

            error.printStackTrace();
        }
    }

    /**
     * Helper method used to create Event objects from the currently configured parameters.
     *
     * @param eventIdentifier       event identifier
     * @param eventInstanceName     event instance identifier
     * @return created event object
     */
    private Event createEvent(String eventIdentifier, String eventInstanceName) {

        Event result;
        try {

            ApiGatewayConnection oApiGateway = ApiGatewayConnection.getInstance();
            // The session id is created lazily on the first event after launch or after
            // clearSessionId.
            if ("".equals(oApiGateway.getSessionId())) {

                // Create new session if none is available yet.
                oApiGateway.createSessionId();
            }

            LedgerEventsItemEventParamsUser parentCopy = null;
            if (null != this.currentUser) {

                // A fresh copy is taken, so later addId calls do not change events already
                // created.
                parentCopy = this.currentUser.getParentCopy();
            }

            result = new Event(Helios.VERSION, eventIdentifier, eventInstanceName,
                    this.deviceInfo, parentCopy);
            // Every created event is queued here, even if the caller never calls record.
            oApiGateway.addEvent(result);
        } catch (Exception error) {

            // If an exception occurs try to create some minimal event in order to keep the
            // caller from crashing. The created event is invalid and should not be recorded.
            error.printStackTrace();

            try {

                // The fallback event has empty names and no device or user. It is not passed to
                // addEvent, so it is never queued.
                result = new Event(Helios.VERSION, "", "", null, null);
            } catch (Exception errorNested) {

                // If this produces yet another exception, we can only acknowledge the failure
                // and return null.
                errorNested.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    // Debug methods

    /**
     * Debug, returns the current api key.
     *
     * @return given apiKey
     */
    String __Debug_getApiKey() {

        // These debug accessors return "" on failure, so callers cannot tell an error from an
        // unset value.
        try {

            return ApiGatewayConnection.getApiKey();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return "";
    }

    /**
     * Debug, returns the current app id used.
     *
     * @return given appId
     */
    String __Debug_getAppId() {

        try {

            return ApiGatewayConnection.getInstance().getAppId();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return "";
    }

    /**
     * Debug, returns the user id in use.
     *
     * @return given userId
     */
    String __Debug_getUserId() {

        try {

            return ApiGatewayConnection.getInstance().getUserId();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return "";
    }

    /**
     * Debug, returns the stored user info.
     *
     * @return stored User object
     */
    User __Debug_getUserInfo() {

        return this.currentUser;
    }
}
