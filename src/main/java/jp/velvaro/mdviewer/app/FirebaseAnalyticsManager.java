/*
 * Sends app usage events to Firebase Analytics. Callers name an event by an FBAEventLogTypes
 * constant. toEventName turns the constant into a Firebase event name. logEvent and
 * logEventWithParam then build a parameter Bundle and log it through the FirebaseAnalytics
 * instance fetched in the constructor. Both log methods put the event name into ITEM_ID and
 * CONTENT_TYPE and differ only in what goes into ITEM_NAME.
 */
package jp.velvaro.mdviewer.app;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

/**
 * Google Analytics　Firebase用
 */
public class FirebaseAnalyticsManager {

    /**
     * Each constant carries a numeric code, mostly in steps of 100. The name sent to Firebase does
     * not come from this code; it comes from the table in toEventName.
     */
    public enum FBAEventLogTypes {

        /* ***************** 本棚関連 ****************** */
        FBAELT_BookshelfOpened(100),
        FBAELT_MenuButtonPress(200),
        FBAELT_TapsOnEachMenu(300),
        FBAELT_NewBookshelfCreated(400),
        FBAELT_NewSecretBookshelfCreated(500),
        FBAELT_ImpressionsByBookshelf(600),
        FBAELT_ManualSorts(700),
        FBAELT_GridListDisplaySwitching(800),
        FBAELT_DeleteEventDeleteLeavingTheCover(900),
        FBAELT_DeleteEventDeleteTheEntireCover(1000),
        FBAELT_ShelfSortBy(1100),
        FBAELT_TitleSummaryBy(1200),
        FBAELT_DownloadStartEvent(1300),
        FBAELT_AppLaunch(1500),
        FBAELT_AppLaunchTime(1600),
        FBAELT_PullingTheBookshelfDown(1700),

        /* ***************** 図書ビューワ関連 ****************** */
        FBAELT_ViewerLaunch(1800),
        FBAELT_PagesRead(1900),
        FBAELT_MenuImpressionsWhileReading(2000),
        FBAELT_BookmarkRegistrationEvent(2100),
        FBAELT_BookmarkDeletionEvent(2200),
        FBAELT_DisplayTheBookmarkList(2300),
        FBAELT_SelectedOnTheBookmarkList(2400),
        FBAELT_DisplayingTheTableOfContentsList(2500),
        FBAELT_SelectedOnTheTableOfContentsList(2600),
        FBAELT_SinglePageModeSpreadMode(2700),
        FBAELT_SeekBarsUsed(2800),

        /* ***************** ユーザー統計 ****************** */
        FBAELT_UserStatisticsIsWifiOrNot(2900),
        FBAELT_UserStatisticsNumberOfBooksByBookshelf(3000),
        FBAELT_UserStatisticsAreYouUsingAnSdCard(3100),
        FBAELT_UserStatisticsOnlineOrOffline(3200),
        FBAELT_UserStatisticsTabletOrSmartphone(3300),

        /* ***************** ログイン画面関連 ****************** */
        FBAELT_LoginAccess(3400),
        FBAELT_LoginWithdrawals(3500),
        FBAELT_LoginType(3600),
        FBAELT_LoginExection(3700),

        /* ***************** その他 ****************** */
        FBAELT_HelpPageDisplay(3800),
        FBAELT_TermsOfUsePageDisplay(3900),
        FBAELT_PrivacyPolicyPageDisplay(4000),
        FBAELT_LogoutButtonPress(4100),
        FBAELT_CheckOldKey(4200);

        /**
         * Numeric identifier set by the constructor; none of the methods here read it.
         */
        private final int code;

        FBAEventLogTypes(int code) {
            this.code = code;
        }
    }

    /**
     * Context passed at construction and kept alongside the analytics instance.
     */
    Context context;

    /**
     * Instance obtained once in the constructor and used by both log methods.
     */
    FirebaseAnalytics firebaseAnalytics;

    public FirebaseAnalyticsManager(Context context) {
        this.context = context;
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Logs the event with an empty ITEM_NAME. For example, FBAELT_AppLaunch logs event "AppLaunch"
     * with item_id and content_type both set to "AppLaunch".
     */
    public void logEvent(FBAEventLogTypes type) {
        String eventName = toEventName(type);

        // Every enum constant has an entry in toEventName, so a null name comes only from a null
        // type. In that case nothing is logged.
        if (firebaseAnalytics == null || eventName == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventName);

        // The empty string keeps ITEM_NAME present in the bundle so it matches the bundles built
        // by logEventWithParam.
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "");
        firebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Same as logEvent, but the caller's string goes into ITEM_NAME. For example,
     * (FBAELT_ShelfSortBy, "title") logs event "ShelfSortBy" with item_name "title".
     */
    public void logEventWithParam(FBAEventLogTypes type, String param) {
        String eventName = toEventName(type);

        if (firebaseAnalytics == null || eventName == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventName);

        params.putString(FirebaseAnalytics.Param.ITEM_NAME, param);
        firebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Builds a fresh map on every call and looks up the given constant. Each mapped name is the
     * constant's name without the "FBAELT_" prefix, so FBAELT_PagesRead maps to "PagesRead". A new
     * constant needs its own put here, or both log methods will skip it silently.
     */
    public static String toEventName(FBAEventLogTypes loggerType) {
        HashMap<FBAEventLogTypes, String> hashMap = new HashMap<FBAEventLogTypes, String>();

        hashMap.put(FBAEventLogTypes.FBAELT_BookshelfOpened, "BookshelfOpened");
        hashMap.put(FBAEventLogTypes.FBAELT_MenuButtonPress, "MenuButtonPress");
        hashMap.put(FBAEventLogTypes.FBAELT_TapsOnEachMenu, "TapsOnEachMenu");
        hashMap.put(FBAEventLogTypes.FBAELT_NewBookshelfCreated, "NewBookshelfCreated");
        hashMap.put(FBAEventLogTypes.FBAELT_NewSecretBookshelfCreated, "NewSecretBookshelfCreated");
        hashMap.put(FBAEventLogTypes.FBAELT_ImpressionsByBookshelf, "ImpressionsByBookshelf");
        hashMap.put(FBAEventLogTypes.FBAELT_ManualSorts, "ManualSorts");
        hashMap.put(FBAEventLogTypes.FBAELT_GridListDisplaySwitching, "GridListDisplaySwitching");
        hashMap.put(FBAEventLogTypes.FBAELT_DeleteEventDeleteLeavingTheCover,
                "DeleteEventDeleteLeavingTheCover");
        hashMap.put(FBAEventLogTypes.FBAELT_DeleteEventDeleteTheEntireCover,
                "DeleteEventDeleteTheEntireCover");
        hashMap.put(FBAEventLogTypes.FBAELT_ShelfSortBy, "ShelfSortBy");
        hashMap.put(FBAEventLogTypes.FBAELT_TitleSummaryBy, "TitleSummaryBy");
        hashMap.put(FBAEventLogTypes.FBAELT_DownloadStartEvent, "DownloadStartEvent");
        hashMap.put(FBAEventLogTypes.FBAELT_AppLaunch, "AppLaunch");
        hashMap.put(FBAEventLogTypes.FBAELT_AppLaunchTime, "AppLaunchTime");
        hashMap.put(FBAEventLogTypes.FBAELT_PullingTheBookshelfDown, "PullingTheBookshelfDown");
        hashMap.put(FBAEventLogTypes.FBAELT_ViewerLaunch, "ViewerLaunch");
        hashMap.put(FBAEventLogTypes.FBAELT_PagesRead, "PagesRead");
        hashMap.put(FBAEventLogTypes.FBAELT_MenuImpressionsWhileReading,
                "MenuImpressionsWhileReading");
        hashMap.put(FBAEventLogTypes.FBAELT_BookmarkRegistrationEvent, "BookmarkRegistrationEvent");
        hashMap.put(FBAEventLogTypes.FBAELT_BookmarkDeletionEvent, "BookmarkDeletionEvent");
        hashMap.put(FBAEventLogTypes.FBAELT_DisplayTheBookmarkList, "DisplayTheBookmarkList");
        hashMap.put(FBAEventLogTypes.FBAELT_SelectedOnTheBookmarkList,
                "SelectedOnTheBookmarkList");
        hashMap.put(FBAEventLogTypes.FBAELT_DisplayingTheTableOfContentsList,
                "DisplayingTheTableOfContentsList");
        hashMap.put(FBAEventLogTypes.FBAELT_SelectedOnTheTableOfContentsList,
                "SelectedOnTheTableOfContentsList");
        hashMap.put(FBAEventLogTypes.FBAELT_SinglePageModeSpreadMode, "SinglePageModeSpreadMode");
        hashMap.put(FBAEventLogTypes.FBAELT_SeekBarsUsed, "SeekBarsUsed");
        hashMap.put(FBAEventLogTypes.FBAELT_UserStatisticsIsWifiOrNot,
                "UserStatisticsIsWifiOrNot");
        hashMap.put(FBAEventLogTypes.FBAELT_UserStatisticsNumberOfBooksByBookshelf,
                "UserStatisticsNumberOfBooksByBookshelf");
        hashMap.put(FBAEventLogTypes.FBAELT_UserStatisticsAreYouUsingAnSdCard,
                "UserStatisticsAreYouUsingAnSdCard");
        hashMap.put(FBAEventLogTypes.FBAELT_UserStatisticsOnlineOrOffline,
                "UserStatisticsOnlineOrOffline");
        hashMap.put(FBAEventLogTypes.FBAELT_UserStatisticsTabletOrSmartphone,
                "UserStatisticsTabletOrSmartphone");
        hashMap.put(FBAEventLogTypes.FBAELT_LoginAccess, "LoginAccess");
        hashMap.put(FBAEventLogTypes.FBAELT_LoginWithdrawals, "LoginWithdrawals");
        hashMap.put(FBAEventLogTypes.FBAELT_LoginType, "LoginType");
        hashMap.put(FBAEventLogTypes.FBAELT_LoginExection, "LoginExection");
        hashMap.put(FBAEventLogTypes.FBAELT_HelpPageDisplay, "HelpPageDisplay");
        hashMap.put(FBAEventLogTypes.FBAELT_TermsOfUsePageDisplay, "TermsOfUsePageDisplay");
        hashMap.put(FBAEventLogTypes.FBAELT_PrivacyPolicyPageDisplay,
                "PrivacyPolicyPageDisplay");
        hashMap.put(FBAEventLogTypes.FBAELT_LogoutButtonPress, "LogoutButtonPress");
        hashMap.put(FBAEventLogTypes.FBAELT_CheckOldKey, "CheckOldKey");

        // HashMap.get returns null for a null key, which makes the callers return early without
        // logging.
        String eventName = hashMap.get(loggerType);

        return eventName;
    }
}
