/*
 * Turns a route string into the Intent that opens the matching screen. getRouteModelFromRoute
 * parses the string into a Route model (type, item, survey, room or meeting id, query parameters),
 * and getIntentFromRoute switches on that type to build the Intent, with any parse failure ending
 * up as an error screen. React routes also look up a suggested title in a static map built from
 * the grid list, which leaving the event resets along with the stored event state.
 */
package me.welretor.api.impl.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welretor.StateManager;
import me.welretor.crashmanager.CrashManager;
import me.welretor.db.dao.DDProvider;
import me.welretor.ibeacon.ShowupAndShowItemActionActivity;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.Extension;
import me.welretor.model.Grid;
import me.welretor.model.ListConfig;
import me.welretor.model.Route;
import me.welretor.reactsdk.model.ReactExtension;
import me.welretor.ui.AboutConfirmationFragmentActivity;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.AgendaListFragmentActivity;
import me.welretor.ui.BookmarksFragmentActivity;
import me.welretor.ui.LeaderboardActivity;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.QRCodeActivity;
import me.welretor.ui.StartSurveyFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.activityfeed.HashtagFeedFragmentActivity;
import me.welretor.ui.attendeebadge.AttendeeBadgeFragmentActivity;
import me.welretor.ui.channels.ChannelsRoomListActivity;
import me.welretor.ui.channels.MessagingActivity;
import me.welretor.ui.channels.TopicListActivity;
import me.welretor.ui.meetings.MeetingDetailsFragmentActivity;
import me.welretor.ui.meetings.MeetingTabActivity;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ConnectionsFragmentActivity;
import me.welretor.ui.phone.FileLinksListFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.ui.phone.MicroAppErrorFragmentActivity;
import me.welretor.ui.phone.PhotoFeedFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.phone.ReactPluginFragmentActivity;
import me.welretor.ui.phone.UsersFragmentActivity;
import me.welretor.ui.poll.PollFragmentActivity;
import me.welretor.ui.util.WebMicroAppHelper;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Helper class to handle routes. Basically just a giant case statement.
 */
public class RouteHelper {

	/**
	 * Built lazily on the first React route and rebuilt after leaving the event. If no grid list
	 * exists it stays null and the build is retried on the next call.
	 */
	private static Map<String, String> sReactExtensionSuggestedTitleMap = null;

	/**
	 * @param route dd://xxx
	 * @return intent we need to start for the specified route.
	 */
	public static Intent getIntentFromRoute(String route, Context context, String activityId) {

		// Parsing never returns a null type; bad input comes back as ERROR, so the switch always
		// has a case or the default to land on.
		Route routeModel = getRouteModelFromRoute(route);
		Intent intent;
		switch (routeModel.getType()){
			case DD_WEB:
				WebMicroAppHelper.WebProperty webProperty = new WebMicroAppHelper.WebProperty(routeModel.getQueryParameters());
				intent = Utils.getIntentTypeForWebProperty(context, webProperty);
				break;
			case REACT:
				// The event config decides whether the route names a known extension; an unknown
				// one opens the error screen instead of a plugin.
				Admin eventConfig = CloudConfigFileManager.getEventConfig(context);
				Extension extension = eventConfig.resolveRouteToExtension(route);
				if (extension == null) {
					intent = getIntentForError(context, route);
				} else {
					Map<String, String> queryParameters = routeModel.getQueryParameters();
					// The title comes from the grid entry whose Android URL matches this route
					// without its query string, and is passed to the plugin as the suggestedTitle
					// parameter.
					String suggestedTitle = getReactSuggestedTitleProp(context, route);
					if(suggestedTitle != null){
						queryParameters.put("suggestedTitle", suggestedTitle);
					}
					ReactExtension reactExtension = extension.toReactExtension(route, queryParameters);
					intent = ReactPluginFragmentActivity.createIntent(context, reactExtension);
				}
				break;
			case DIGITAL_ATTENDEE_BADGE:
			case WEB:
				// For web-style routes the item id holds the whole original URL, set that way by
				// getRouteModelFromRoute.
				String url = routeModel.getItemId();
				if (WebMicroAppHelper.isAttendeeBadgeUrl(url)) {
					intent = AttendeeBadgeFragmentActivity.createIntent(context, url);
				} else {
					// URLs that are neither attendee badge pages nor legacy React extensions fall
					// through to the generic URL handler.
					if (WebMicroAppHelper.isLegacyReactExtensionUrl(url)) {
						intent = ReactPluginFragmentActivity.createIntentForLegacyReactExtension(context, url);
					} else {
						intent = Utils.getIntentTypeForUrl(context, url);
						// setFlags replaces any flags the helper may have set, leaving only
						// CLEAR_TOP.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				break;
			case SHOWUP:
				intent = ShowupAndShowItemActionActivity.createIntent(context, routeModel.getItemId());
				break;
			case HASHTAG:
				intent = HashtagFeedFragmentActivity.createIntent(context, routeModel.getItemId());
				break;
			case TOPIC:
				ListConfig listConfig = new ListConfig();
				listConfig.setId(routeModel.getItemId());
				intent = ItemsWithDescriptionFragmentActivity.createIntent(context, listConfig, null);
				break;
			case PROFILE:
				intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(routeModel.getItemId(), context);
				break;
			case AGENDA:
				intent = AgendaListFragmentActivity.createIntent(context, routeModel.getItemId());
				break;
			case FRIENDS:
				intent = ConnectionsFragmentActivity.createConnectionsActivityIntent(StateManager.getUserId(context), context);
				break;
			case ACTIVITY_FEED:
				intent = ActivityFeedFragmentActivity.createIntent(context);
				break;
			case UPDATE:
				intent = UpdateFragmentActivity.createIntent(context, routeModel.getItemId());
				break;
			case POLL:
				intent = PollFragmentActivity.createIntent(context, routeModel.getItemId());
				break;
			case ITEM:
				intent = ItemDetailsFragmentActivity.createItemDetailsIntent(routeModel.getItemId(), context, activityId);
				break;
			case ACTIVITY:
				intent = CheckinCommentsFragmentActivity.createIntent(context, null, routeModel.getItemId(), null, false);
				break;
			case TOPICINFO:
				intent = FileLinksListFragmentActivity.createIntent(context, routeModel.getItemId());
				break;
			case CHECKIN:
				intent = CheckinCommentsFragmentActivity.createIntent(context, null, routeModel.getItemId(), null, false);
				break;
			case FAVORITES:
				intent = BookmarksFragmentActivity.createIntent(context);
				break;
			case CHANNELS:
				// A blank room id means the route named no room, so the topic list opens instead
				// of a single room.
				if (StringUtils.isNotBlank(routeModel.getRoomId())) {
					intent = MessagingActivity.createIntentChannelRoom(context, routeModel.getRoomId());
				} else {
					intent = TopicListActivity.createIntent(context);
				}
				break;
			case MESSAGES:
				intent = ChannelsRoomListActivity.createIntent(context);
				break;
			case LEADERBOARD:
				intent = LeaderboardActivity.createIntent(context);
				break;
			case ABOUT:
				intent = AboutConfirmationFragmentActivity.createIntent(context);
				break;
			case SURVEY:
				intent = StartSurveyFragmentActivity.createIntent(context, routeModel.getSurveyId(), routeModel.getItemId(), activityId);
				break;
			case MEETINGS:
				if(StringUtils.isNotEmpty(routeModel.getMeetingId())) {
					intent = MeetingDetailsFragmentActivity.createIntent(context, routeModel.getMeetingId(), true);
				} else {
					intent = new Intent(context, MeetingTabActivity.class);
				}
				// A timestamp action makes each meetings Intent differ from earlier ones under
				// Intent.filterEquals, so repeated routes are not treated as the same Intent.
				intent.setAction(Long.toString(System.currentTimeMillis()));
				break;
			case MAP:
				intent = MapsActivity.createIntent(context, routeModel.getItemId());
				break;
			case ERROR:
				intent = getIntentForError(context, route);
				break;
			case PHOTOFEED:
				intent = new Intent(context , PhotoFeedFragmentActivity.class);
				break;
			case QRCODESCANNER:
				intent = new Intent(context , QRCodeActivity.class);
				break;
			case LEADS:
				intent = new Intent(context , LeadListFragmentActivity.class);
				break;
			case USERS:
				intent = UsersFragmentActivity.createUserListIntent(context);
				break;
			case LEAVE_EVENT:
				// Building this Intent already clears the current event, before the caller starts
				// it.
				intent = getIntentForLeaveEvent(context);
				break;
			// Route types without a case above open the activity feed.
			default:
				intent = ActivityFeedFragmentActivity.createIntent(context);
				break;
		}
		return intent;
	}

	/**
	 * 
	 * @param route dd://xxx
	 * @return Route model object.
	 */
	public static Route getRouteModelFromRoute(String route){
		Route routeModel = new Route();
		// Null or empty input yields an ERROR route without touching Uri parsing.
		if (route == null || route.length() <= 0) {
			routeModel.setType(Route.RouteType.ERROR);
		} else {
			Uri uri = Uri.parse(route);
			// Query parameters are copied for every parsed route, whatever type it turns out to
			// be.
			routeModel.setQueryParameters(uri);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			try {
				if (host != null) {
					// Any scheme starting with http, so both http and https, becomes a web route;
					// a trailing #plugin marks a React extension instead.
					if (scheme.startsWith("http")) { //If it's web, make it a web route
						if(route.endsWith("#plugin")){
						   routeModel.setType(Route.RouteType.REACT);
						   routeModel.setItemId(route);
						}
						else {
							if(WebMicroAppHelper.isAttendeeBadgeUrl(route)) {
								routeModel.setType(Route.RouteType.DIGITAL_ATTENDEE_BADGE);
								routeModel.setItemId(route);
							} else {
								routeModel.setType(Route.RouteType.WEB);
								routeModel.setItemId(route);
							}
						}
					}else if(scheme.startsWith("tt")) {
						// tt routes are only reported; their type stays unset and becomes ERROR at
						// the end.
						CrashManager.logException(new Exception("Received tt route " + route));
					} else {
						if (scheme.startsWith("dd")) {
							routeModel.setType(host);
							List<String> pathSegments = uri.getPathSegments();
							if (pathSegments.size() > 0) {
								String id = pathSegments.get(0);
								if ("survey".equals(host.toLowerCase(Locale.US))) {
									if(StringUtils.isBlank(id) || "0".equalsIgnoreCase(id)) {
										throw new MalformedDDUrlException();
									}
									// Any route mentioning v2 anywhere, in any case, is rejected
									// for surveys.
									if(StringUtils.containsIgnoreCase(route, "v2")) {
										throw new MalformedDDUrlException();
									}
									routeModel.setSurveyId(id);
									if (pathSegments.size() == 2 && !"0".equalsIgnoreCase(pathSegments.get(1)) ) {// We have an item ID
										routeModel.setItemId(pathSegments.get(1));
									} else {
										routeModel.setItemId(null);//Clear any item ID
									}
								} else {
									if (pathSegments.size() >= 1) {
										// For channels the first path segment is a room id, read
										// later by the CHANNELS case.
										if ("channels".equals(host.toLowerCase(Locale.US))) { //Channels singular has rooms and ids
											routeModel.setRoomId(id);
										} else if("meetings".contains(host.toLowerCase(Locale.US))) {
											routeModel.setType("meetings");
											routeModel.setMeetingId(id);
										} else {
											routeModel.setItemId(id);
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Every exception thrown while classifying, including the survey checks, is logged
				// and turns the route into ERROR rather than propagating.
				DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
				routeModel.setType(Route.RouteType.ERROR);
			}
		}
		// Covers routes that parsed but matched no branch, such as unknown schemes, so callers
		// never see a null type.
		if (routeModel.getType() == null) {
			routeModel.setType(Route.RouteType.ERROR);
		}
		return routeModel;
	}

	private static String toExtensionUrlSansQueryParams(final String extensionUrl){

		String url = null;
		if(extensionUrl.startsWith("dd://extensions/")){
			int i = extensionUrl.indexOf('?');
			url = (i != -1) ? extensionUrl.substring(0, i) : extensionUrl;
		}
		return url;
	}

	/**
	 * Keys are extension URLs without query strings and values are grid titles; entries with a
	 * non-extension URL or no title are skipped, and a later grid with the same URL overwrites an
	 * earlier one.
	 */
	private static Map<String, String> createReactExtensionSuggestedTitleMap(final Context context){

		Map<String, String> reactExtensionSuggestedTitleMap = null;
		// A null grid list gives a null map, which tells the caller to try again next time.
		List<Grid> grids = CloudConfigFileManager.getGridList(context);
		if(grids != null){
			reactExtensionSuggestedTitleMap = new HashMap<>();
			for(Grid grid : grids){
				String url = toExtensionUrlSansQueryParams(grid.getUrl().getAndroid());
				String title = grid.getTitle();
				if(url != null && title != null){
					reactExtensionSuggestedTitleMap.put(url, title);
				}
			}
		}
		return reactExtensionSuggestedTitleMap;
	}

	/**
	 * Lazily fills the static map on first use and reuses it until leaveEvent clears it.
	 */
	private static String getReactSuggestedTitleProp(Context context, String route){

		if(sReactExtensionSuggestedTitleMap == null){
			sReactExtensionSuggestedTitleMap = createReactExtensionSuggestedTitleMap(context);
			if(sReactExtensionSuggestedTitleMap == null){
				return null;
			}
		}
		String url = toExtensionUrlSansQueryParams(route);
		// A route that is not an extension URL gets no suggested title.
		return (url != null) ? sReactExtensionSuggestedTitleMap.get(url) : null;
	}

	private static Intent getIntentForError(Context context, String route){

		return MicroAppErrorFragmentActivity.createIntent(context, route);
	}

	/**
	 * Clears what marks the current event as set up: assets flag, config date reset to the epoch,
	 * config prefs, the event updater rows and the current event id.
	 */
	private static void leaveEvent(@NonNull final Context context) {

		StateManager.setAssetsDownloaded(context, false, "");
		StateManager.setUpdatedConfigDate(context, new Date(0));
		CloudConfigFileManager.deleteConfigPrefs(context);
		context.getContentResolver().delete(DDProvider.EventUpdater.CONTENT_URI, null, null);
		StateManager.setCurrentEvent(context, null);
		// Dropping the cached titles forces a rebuild from the next event's grid list.
		sReactExtensionSuggestedTitleMap = null;
	}

	public static Intent getIntentForLeaveEvent(@NonNull final Context context) {

		leaveEvent(context);
		Intent intent = new Intent(context, OnboardingFlowActivity.class);
		// NEW_TASK with CLEAR_TASK starts onboarding as the only activity in a fresh task, so back
		// does not return to the old event's screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}
}
