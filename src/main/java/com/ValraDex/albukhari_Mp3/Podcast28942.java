/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist comes from a playlist
 * manager service, which loads a saved JSON file or expands the track array resources and answers
 * with local broadcasts caught by PlaylistManagerReceiver. When the playlist is not expandable,
 * onCreate instead builds it at once from four parallel string arrays. onStart binds both services
 * and registers four local receivers, and onStop saves, unbinds and unregisters them, so the
 * service fields are only usable between those two calls. Context-menu and toolbar actions mostly
 * become intents started on the services, and setting a ringtone first passes through
 * write-settings and storage permission steps.
 */
package com.ValraDex.albukhari_Mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own click, track-click and context-menu listener; updateAdapter passes
 * `this` for these roles when it builds the PlaylistAdapter, so row taps and long presses come
 * back to onTrackClick and populateContextMenu.
 */
public class Podcast28942 extends AndromoActivity implements PlaylistAdapter.OnTrackClickListener,
                                                              PlaylistAdapter.OnContextMenuListener,
                                                              View.OnClickListener
{
	/**
	 * Cache file that the cache service selects as its working file whenever it is connected or
	 * the activity restarts.
	 */
	private static final String SHARED_CACHE_FILE = "audio_cache.dat";
	/**
	 * Cache file merged into the selected shared file; a LOADED broadcast is acted on only when
	 * its file name is one of these two.
	 */
	private static final String CACHE_FILE = "Podcast28942_cache.dat";
	/**
	 * One JSON file serves the load, save and expand requests to the playlist manager, and also
	 * the load intent packed into play pending intents.
	 */
	private static final String PLAYLIST_FILE = "Podcast28942_playlist.json";
	/**
	 * Id given to every playlist built here and sent as PLAYLIST_ID in play intents, so a playlist
	 * rebuilt from a file or from resources keeps the same id.
	 */
	private static final String PLAYLIST_ID = "com.ValraDex.albukhari_Mp3.Podcast28942_Episode";
	/**
	 * Only the suffix "0" is ever appended, so each playlist built here gets the same name.
	 */
	private static final String PLAYLIST_NAME_PREFIX = "Podcast28942/podcast_playlist_";
	/**
	 * One day in milliseconds, forwarded as the maximum age when asking the manager to load the
	 * saved playlist.
	 */
	private static final long MILLISECS_PER_DAY = DateUtils.DAY_IN_MILLIS;
	/**
	 * Keys in the activity's private preferences; only the list index is read back, by
	 * restoreScrollPosition.
	 */
	private static final String PLAYLIST_LISTINDEX_KEY = "listIndex";
	private static final String PLAYLIST_STATE_KEY = "playerState";
	private static final String PLAYLIST_CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Written to the service's playerMode and to intent extras each time this activity hands the
	 * service a playlist or a start request.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;
	/**
	 * Ids for the legacy showDialog and onCreateDialog pair: the track-info sheet and the
	 * indeterminate progress dialog shown while it is filled.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids of context menu entries. The group picks the action in onContextItemSelected and
	 * the item id carries the track position. The ringtone, notification and alarm ids also serve
	 * as the runtime permission request codes checked in onRequestPermissionsResult.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Gates the download and download-and-play entries of the context menu; it is static, so one
	 * value covers every instance of this activity.
	 */
	private static boolean downloadAllowed;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * -1 means not yet looked up; onCreate fills it from TitleHelper and the share texts pass it
	 * on to get the app title.
	 */
	int themeResId = -1;
	/**
	 * Taken in onCreate; all four receivers are registered with it, so they only hear broadcasts
	 * sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True while the refresh spinner should be showing. When the menu item does not exist yet,
	 * onCreateOptionsMenu replays the spinner from this flag; it is also kept across recreation.
	 */
	private boolean refreshProgress;
	/**
	 * Whether the toolbar keeps its refresh entry; set once the playlist is known to be
	 * expandable.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;

	/**
	 * Permission request in flight and the track it is for; -1 in both means none. Set by
	 * requestWriteSettings and saveWithPermission, then consumed and reset by onActivityResult and
	 * onRequestPermissionsResult.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Feature switches for the share toolbar item and the share, ringtone, notification and alarm
	 * actions; each action checks its own switch before doing anything.
	 */
	private boolean shareMenuVisible = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int lastBackgroundColor = -536870913;
	private int lastForegroundColor = -536870913;

	/**
	 * serviceStarting is set before bindService so a second onStart or a playTrackAt before the
	 * connection arrives does not bind again; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Set by playbackConnection and cleared in onDestroy; most methods check it for null because
	 * binding completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Same pair of guards as for the audio service, for the cache service binding.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Reused by setRepeatMode so quick repeated taps replace the text of one toast instead of
	 * stacking several.
	 */
	private Toast toast = null;
	private int toolbarColor;
	private SeekBar seekBar;
	/**
	 * Whether the playlist comes from the manager; it decides whether onStop saves and onRestart
	 * reloads, and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks updateAdapter or the service connection to start track 0 once both a playlist and the
	 * service exist.
	 */
	private boolean autoPlayPending;
	private boolean retained;
	/**
	 * Shared by the adapter, the receivers and the service. It is replaced when the manager
	 * broadcasts a new playlist, or by the service's own instance when that one is equivalent.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheSource;
	private TrackCacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView trackTitleView;
	/**
	 * Last status or error text, kept so it can be put back into the title view after recreation.
	 */
	private String statusText;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; it is null
	 * until the track-info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog, all saved and restored in the instance state so the sheet
	 * can be rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog reads it to start the fetch, and it is
	 * saved as a parcelable so a restart can resume.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * Written by a metadata callback and compared by isNewHtml; volatile because the write and the
	 * read may happen on different threads.
	 */
	volatile String lastHtml;

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the current one and
	 * goes to the service, a missing saved file starts an expansion, and an expansion error hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or plays one equivalent to the old one. Evaluating it after the swap
				// would compare the service against the new list.
				boolean sync = (audioService != null && audioService.getPlaylist() == null) ||
						(audioService != null && audioService.getPlaylist().isSameAs(playlist));

				// Read from the old playlist before the swap so the user's shuffle choice carries
				// over; repeat is then forced off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast28942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.playOrder = shuffleMode;

					// applyPlaylist already hands the list to a bound service, keeping its current
					// track; the sync branch below sets it again and marks the podcast player
					// mode.
					applyPlaylist(playlist);
					updateAdapter();
					// Only a loaded playlist is written back here; the expanded case skips this
					// because refreshPlaylist asked the manager to save after expanding.
					savePlaylist();
					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.playerMode = PLAYER_TYPE_PODCAST;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from the track array resources.
				refreshPlaylist();
			}
			else if ("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sync = (audioService != null && audioService.getPlaylist() == null) ||
						(audioService != null && audioService.getPlaylist().isSameAs(playlist));

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast28942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.playOrder = shuffleMode;

					applyPlaylist(playlist);
					updateAdapter();
					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.playerMode = PLAYER_TYPE_PODCAST;
					}
					supportInvalidateOptionsMenu();
				}

				// Hidden even when no new playlist was available, so the spinner never stays after
				// an expansion finishes.
				hideRefreshProgress();
			}
			else if (!"com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is parsed with valueOf, which throws for a name that is not a
				// PlaylistStatus; only ERROR_EXPANDING has an effect.
				String errorStatus = intent.getStringExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ValraDex.albukhari_Mp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ValraDex.albukhari_Mp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the cache service: redraws rows on status changes, warns when a file of this
	 * playlist was deleted, and starts a cache sync when one of the two cache files finishes
	 * loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOf(uri);
			}
			else if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
				// The toast appears only when the deleted uri belongs to this playlist, not for
				// files of other pages that share the cache.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1)
				{
					Toast.makeText(Podcast28942.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
				if (filename != null && (filename.equals(SHARED_CACHE_FILE) || filename.equals(CACHE_FILE)))
				{
					// The cache just loaded may disagree with the files on storage, so the sync
					// runs before the rows are redrawn.
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if (!"com.ValraDex.albukhari_Mp3.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.ERROR_MESSAGE");
				// An empty or missing message shows nothing.
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast28942.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Follows the player. Every broadcast is dropped unless the service is playing this activity's
	 * playlist, so another page's playback never moves this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.ValraDex.albukhari_Mp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.STATE");
				intent.getIntExtra("com.ValraDex.albukhari_Mp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ValraDex.albukhari_Mp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra is in milliseconds and feeds both the seek bar and the
					// time label; 0 is used when the extra is missing.
					int position = intent.getIntExtra("com.ValraDex.albukhari_Mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}
			else if ("com.ValraDex.albukhari_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}
			else if (!"com.ValraDex.albukhari_Mp3.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ValraDex.albukhari_Mp3.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title text through setStatusText, which also remembers
				// them for recreation.
				String errorMessage = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Created on the thread that builds the activity, the main thread, so task callbacks can post
	 * dialog work to it from elsewhere.
	 */
	private final Handler handler = new Handler();
	private TextView currentTimeView;
	private boolean blinkVisible = false;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset
	 * once used so playback starts only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When the service connects with an empty playlist it gets this one. When it already plays an
	 * equivalent list, the activity adopts the service's instance so the rows show its current
	 * index and state; a different list is left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerMode = PLAYER_TYPE_PODCAST;
					audioService.requestPlay(true);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Swapping to the service's instance means later index changes here are
						// the same object the service reads.
						playlist = servicePlaylist;
						audioService.playerMode = PLAYER_TYPE_PODCAST;
						audioService.requestPlay(true);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				startCacheSync();
				// An explicit track from the launch intent wins over the generic autoplay of track
				// 0, and both requests are cleared after one use.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Reruns onPrepareOptionsMenu so the go-to-current-track entry reflects the new
			// binding.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The shared file is selected first so that the page-specific cache merges into it
			// rather than replacing it.
			cacheService.selectFile(SHARED_CACHE_FILE);
			cacheService.loadAndMerge(CACHE_FILE);

			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				audioService.requestPlay(true);
			}

			// Without a cache source the adapter cannot show download states, so it is attached
			// once the service is available.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setCacheSource(cacheService);

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheSource = null;

			// The adapter is detached from the departed service so rows stop querying it.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setCacheSource(null);
		}
	};
	// Toggles the current time view on and off.
	private BlinkRunnable blinker = new BlinkRunnable(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// The visibility applied is the value before the flip, so each run shows or hides
				// the label and the next run does the opposite.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Refreshes the seek bar every second while playing.
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar is still set to it and the
					// label reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable reposts itself only while playing, so once playback stops the
					// chain ends and something must post it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The view lookup is cached; playTrackAt and onStop reset the cached view to null so the next
	 * call looks it up again.
	 */
	private void setStatusText(String status)
	{
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Each call starts a fresh task; the field keeps only the newest one, and that is the one
	 * onStop cancels.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new TrackCacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	/**
	 * Sets the playlist's current index, then asks the service to play it with the track index and
	 * any saved progress as the starting seek. For example, progress 90000 adds SEEK_TO 90000,
	 * while a negative value adds no seek. Nothing starts without an adapter row at that index or
	 * a bound service.
	 */
	private void playTrackAt(int newTrackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(newTrackIndex);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(newTrackIndex) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerMode = PLAYER_TYPE_PODCAST;
				audioService.requestPlay(true);

				// The action and class come from the service object itself, so the start intent
				// targets the running service type.
				Intent intent = new Intent(audioService.startAction(), null, this, audioService.getClass());
				intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TRACK_INDEX", newTrackIndex);
				if (cacheService != null)
				{
					int startPosition = cacheService.getProgress(item.uri);
					if (startPosition >= 0)
					{
						intent.putExtra("com.ValraDex.albukhari_Mp3.extra.SEEK_TO", startPosition);
					}
				}
				startService(intent);
				// The old title view is forgotten so setStatusText finds it again.
				trackTitleView = null;
				// Starting the service does not bind it; binding here lets playbackConnection
				// deliver the service if onStart's bind has not completed.
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Puts an empty skeleton playlist with this page's id, name and modes into the manager's
	 * shared slot, then asks the manager to expand it from the four track arrays and save it to
	 * PLAYLIST_FILE. The reply arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void refreshPlaylist()
	{
		Intent expandIntent = new Intent("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast28942_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = PLAYLIST_NAME_PREFIX + "0";
		playlistExpander.source = Playlist.SourceType.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = PLAYLIST_ID;
		Podcast28942_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28942_track_files);
		expandIntent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28942_track_titles);
		expandIntent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28942_track_descriptions);
		expandIntent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28942_track_types);
		expandIntent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load PLAYLIST_FILE; the answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. onCreate passes one day normally and 0 while track info is being shown
	 * or restored.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.action.LOAD", null, this,
				Podcast28942_PlaylistManager.class);
		loadIntent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist and cache source. It
	 * then restores the scroll position and serves a pending autoplay request.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
				if (cacheService != null)
					playlistAdapter.setCacheSource(cacheService);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// Playback starts only when the service is active, or is paused on another playlist.
			// If neither holds, the request is dropped rather than kept, since the index is reset
			// to -1 either way.
			if (autoPlayTrack >= 0)
			{
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !sameAsService))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !sameAsService))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With no autoplay request there is nothing left to do.
				return;
			}
			autoPlayPending = false;
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track
	// when the service already plays an equivalent playlist.
	private void applyPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Decides whether the activity's current list is the very instance, or an equal
				// copy, of what the service plays; equality compares ten fields, from title and id
				// to items and name.
				Playlist.ensureInitialized();
				Playlist current = playlist;
				boolean equal = true;
				if (current != servicePlaylist)
				{
					if (current instanceof Playlist)
					{
						if (!EqualityHelper.areEqual(servicePlaylist.title, current.title)
								|| !EqualityHelper.areEqual(servicePlaylist.id, current.id)
								|| !EqualityHelper.areEqual(servicePlaylist.sourceType, current.sourceType)
								|| !EqualityHelper.areEqual(servicePlaylist.folder, current.folder)
								|| !EqualityHelper.areEqual(servicePlaylist.playOrder, current.playOrder)
								|| !EqualityHelper.areEqual(servicePlaylist.lastUpdated, current.lastUpdated)
								|| !EqualityHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
								|| !EqualityHelper.areEqual(servicePlaylist.description, current.description)
								|| !EqualityHelper.areEqual(servicePlaylist.items, current.items)
								|| !EqualityHelper.areEqual(servicePlaylist.name, current.name))
						{
							equal = false;
						}
					}
					else
					{
						equal = false;
					}
				}
				if (!equal)
				{
					// When they differ and the service's list is not even equivalent to the new
					// one, the method returns early, so the service keeps its own playlist.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is reused if it still points at the service's current
					// item. Otherwise the new list is searched for that item, first by equals and
					// then by uri. For example, if the item sits at index 2 of the new list, 2
					// becomes current; if it is absent, -1 fails isValidIndex and nothing is set.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = -1;
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied even when the lists were equal, so rows show the
				// service's real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all; the new list then becomes the
			// service's.
			audioService.setPlaylist(newPlaylist);
			audioService.playerMode = PLAYER_TYPE_PODCAST;
		}
	}

	/**
	 * Falls back in order: the activity's playlist, then the service's shuffle mode, then
	 * sequential when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.playOrder;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Changes both lists in memory only; nothing is persisted, unlike setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode)
	{
		if (audioService != null && audioService.getPlaylist() != null)
			audioService.getPlaylist().playOrder = shuffleMode;
		if (playlist != null)
			playlist.playOrder = shuffleMode;
	}

	/**
	 * Updates the service and the playlist, then stores the mode's enum name under REPEAT_MODE in
	 * the shared preferences named after SoundBoardActivity. commit writes synchronously. A null
	 * or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences sharedPreferences = getSharedPreferences("com.ValraDex.albukhari_Mp3.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * If the menu item is not created yet, the request is remembered in refreshProgress, and
	 * onCreateOptionsMenu calls this again once the item exists.
	 */
	private void showRefreshProgress()
	{
		boolean pending;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		refreshProgress = pending;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgress = false;
	}

	/**
	 * The playlist is placed in the manager's shared slot before the save request starts, because
	 * the manager saves whatever that slot holds.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.action.SAVE", null, this,
				Podcast28942_PlaylistManager.class);
		saveIntent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Podcast28942_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Only the list index is restored; position 0 is used when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(PLAYLIST_LISTINDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list, is stored as 0. The playback state and
			// current track are saved alongside but not read back here.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
				firstVisibleIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PLAYLIST_LISTINDEX_KEY, firstVisibleIndex);
					if (playlist != null)
					{
						editor.putString(PLAYLIST_STATE_KEY, playlist.playbackState.name());
						editor.putInt(PLAYLIST_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below Android 6.0 no runtime write-settings grant exists, so this is always true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		// A missing telephony manager counts as having telephony; only a reported phone type of
		// none blocks ringtones.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	// True when the uri differs from the last one whose stream info was fetched.
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * The task and pending item are cleared at once on the calling thread, while the dialog swap
	 * is posted to the handler so it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With stream info, the song title follows the track title after a blank line, e.g. "Ep 1",
	 * two separators, "Intro", and five status lines are built. Without it only the title and
	 * description remain. Artist, album and year are always emptied, so onPrepareDialog hides
	 * those sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String shoutcastText;
		// The empty stream info is compared by reference with StreamInfo.empty().
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
			// Any non-zero status reads as online.
			shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
							streamInfo.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Routes the player buttons. Play, pause and stop go to the service as intents. Previous and
	 * next go to the service only when it plays this playlist; otherwise they just move this
	 * list's cursor and redraw. Shuffle flips between two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerMode = PLAYER_TYPE_PODCAST;

					Intent startIntent = new Intent(audioService.startAction(), null, this, audioService.getClass());
					// Without a playlist, track 0 is requested.
					startIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					startIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					startService(startIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.TriggerType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				String toastText;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so a tap always turns it off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode);
				Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
			}
			else if (id == R.id.indicator_repeat)
			{
				String toastText;
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode)
				{
				case OFF:
					toastText = getString(R.string.repeating_current_song);
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, toastText);
					break;
				case ONE_TRACK:
					toastText = getString(R.string.repeating_all_songs);
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, toastText);
					break;
				case ALL_TRACKS:
					toastText = getString(R.string.repeat_is_off);
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, toastText);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist is shared through the manager's
	 * static slot, not the intent, and the launch waits on an interstitial ad through
	 * ActivityLauncher. Negative positions are ignored.
	 */
	@Override
	public void onTrackClick(int pos)
	{
		if (pos < 0)
			return;
		Intent intent = new Intent(this, Podcast28942_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", pos);
		Podcast28942_PlaylistManager.setCurrentPlaylist(playlist);

		ActivityLauncher launcher = new ActivityLauncher(this, intent);
		AdHelper.showInterstitial(this, launcher);
	}

	/**
	 * Builds the long-press menu. Remote tracks that are neither local nor cached get download,
	 * cancel and stream entries chosen by cache state, and player entries read the service. Local
	 * or cached tracks get play, pause and stop chosen from playlist.playbackState, plus delete
	 * when cached. Each item id is the position and each group id the action.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem track = playlist.getItem(position);
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (cacheService != null)
		{
			// isCurrentItem requires samePlaylist, which requires a bound service, so the later
			// audioService calls guarded by it cannot hit null.
			boolean samePlaylist = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean isCurrentItem = (samePlaylist && playlist.isCurrent(position));

			if (track != null && track.isRemote() && !track.isLocal() && !cacheService.isCached(track.uri))
			{
				if (downloadAllowed)
				{
					CacheItem.CacheState state = cacheService.getState(track.uri);
					// Download is offered only while the track is not queued, downloading,
					// downloaded or playing; download-and-play is also hidden while it streams.
					if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
					{
						if (cacheService.getState(track.uri) != CacheItem.CacheState.STREAMING)
						{
							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0,
								R.string.audio_context_menu_download);
					}
				}
				if (cacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(CONTEXT_MENU_GROUP_STOP_DOWNLOAD, position, 0,
							R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamState = cacheService.getState(track.uri);
				// Streaming is offered only while no stream, download, finished file or playback
				// is under way for this uri.
				if (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING)
				{
					menu.add(CONTEXT_MENU_GROUP_STREAM, position, 0,
							R.string.audio_context_menu_stream);
				}
				if (isCurrentItem && audioService.isPlaying())
				{
					menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
				}
				else
				{
					// A positive saved progress means a resume point exists, so rewind is offered
					// even when the track is not playing.
					if (cacheService.getProgress(track.uri) > 0)
					{
						menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
			}
			else
			{
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing)
					menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				if (isCurrentItem)
				{
					if (playbackState == AudioService.PlaybackState.Playing ||
						playbackState == AudioService.PlaybackState.Preparing)
					{
						menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped)
						menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
				}
				else
				{
					if (cacheService.getProgress(track.uri) > 0)
					{
						menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				if (track != null && cacheService.isCached(track.uri))
				{
					menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled)
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

	}

	/**
	 * Handles the long-press entry chosen: the item id is the track index and the group id the
	 * action. An id of -1 and unknown groups go to the superclass, and every handled group returns
	 * true whether or not anything happened.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int TRACK_INDEX = item.getItemId();
		if (TRACK_INDEX != -1)
		{
			Intent intent;
			switch(item.getGroupId())
			{
			case CONTEXT_MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(TRACK_INDEX);
					if (track != null)
					{
						// The item must be stored before showDialog, because onPrepareDialog reads
						// it to start the metadata fetch.
						pendingTrackItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_SHARE:
			{
				if (shareEnabled)
				{
					intent = null;
					if (playlist != null)
					{
						AudioItem playableItem = playlist.getItem(TRACK_INDEX);
						if (playableItem != null)
						{
							String subject = buildTrackDescription(playableItem);
							if (subject.length() == 0)
								subject = getString(R.string.listening_to,
										TitleHelper.getAppTitle(this, themeResId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					// Without the write-settings grant, a dialog leads to the system screen and
					// the request resumes in onActivityResult; with it, the storage permission
					// step follows.
					if (!canWriteSettings())
					{
						requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, TRACK_INDEX);
					}
					else
					{
						saveWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, TRACK_INDEX);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					// Save this audio file as the default Ringtone.
					if (!canWriteSettings())
					{
						requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, TRACK_INDEX);
					}
					else
					{
						saveWithPermission(CONTEXT_MENU_GROUP_RINGTONE, TRACK_INDEX);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM:
			{
				if (alarmEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, TRACK_INDEX);
					}
					else
					{
						saveWithPermission(CONTEXT_MENU_GROUP_ALARM, TRACK_INDEX);
					}
				}
				break;
			}
			// Playing and streaming share one path; whether the file comes from the cache or the
			// network is left to the service.
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_STREAM:
			{
				playTrackAt(TRACK_INDEX);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(TRACK_INDEX);
					if (track != null && track.isRemote() && !track.itemType.isLiveStream())
					{
						// A fresh request code for each download keeps this pending intent from
						// matching, and overwriting, one created for another track.
						int requestCode = IdGenerator.next();
						PendingIntent autoPlayIntent = getPlayPendingIntent(this, playlist, TRACK_INDEX, track.title,
																			requestCode);
						if (autoPlayIntent != null)
						{
							if (cacheService != null)
							{
								// With the cache service bound, the download is asked of it
								// directly; otherwise an intent with the same uri and autoplay
								// extras starts the service.
								cacheService.download(track.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.DOWNLOAD", null,
																   getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							     .show();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(TRACK_INDEX);
					if (track != null && track.isRemote() && !track.itemType.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(track.uri, false);
						}
						else
						{
							Intent downloadIntent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(TRACK_INDEX);
					if (track != null)
						cacheService.cancelDownload(track.uri);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
					boolean isCurrentItem = (samePlaylist && playlist.isCurrent(TRACK_INDEX));
					if (isCurrentItem)
					{
						audioService.playerMode = PLAYER_TYPE_PODCAST;
						audioService.requestPlay(true);

						intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
					boolean isCurrentItem = (samePlaylist && playlist.isCurrent(TRACK_INDEX));
					if (isCurrentItem)
					{
						audioService.playerMode = PLAYER_TYPE_PODCAST;
						audioService.requestPlay(true);

						intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_REWIND:
			{
				if (audioService != null && playlist != null)
				{
					boolean playlistChanged = false;
					boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
					boolean isCurrentItem = (samePlaylist && playlist.isCurrent(TRACK_INDEX));
					if (isCurrentItem)
					{
						audioService.playerMode = PLAYER_TYPE_PODCAST;
						audioService.requestPlay(true);

						// For the current track, playback seeks to 0 and the saved progress is
						// cleared, so a later resume also starts from the beginning.
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getFile(TRACK_INDEX), 0);
						playlistChanged = true;
					}
					else if (cacheService != null)
					{
						// store state in case playback is resumed in a new instance.
						cacheService.setProgress(playlist.getFile(TRACK_INDEX), 0);
						playlistChanged = true;
					}
					if (playlistChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(TRACK_INDEX);
					if (track != null)
					{
						if (cacheService != null)
						{
							cacheService.delete(track.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.DELETE",
																	null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores the track-info and refresh state from the bundle, reads any
	 * autoplay track, and obtains a playlist. If the manager is busy, the playlist arrives later
	 * by broadcast. Otherwise it either requests a load or builds the list synchronously from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast28942_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeResId == -1)
			themeResId = TitleHelper.getThemeResId(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			// A pending fetch counts as restoring track info even when no sheet was showing, which
			// later lowers the load age to 0.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Restarting a load while the manager is already loading or expanding would duplicate
		// work, so in that case only the flags and spinner are restored.
		if (!Podcast28942_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Example: a fresh start asks for a file at most one day old; a restart with track
				// info open passes 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISECS_PER_DAY : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = PLAYLIST_NAME_PREFIX + "0";
				playlistExpander.state = Playlist.PlaylistExpander.State.STARTED;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Podcast28942_track_files);
				String[] titles = resources.getStringArray(R.array.Podcast28942_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Podcast28942_track_descriptions);
				String[] types = resources.getStringArray(R.array.Podcast28942_track_types);
				playlistExpander.items = null;
				playlistExpander.state = Playlist.PlaylistExpander.State.STARTED;
				// The four arrays must have equal lengths, or no items are built and the playlist
				// is empty. Each type string must be an exact AudioItem.Type name, since valueOf
				// throws otherwise. The cancellation break skips the timestamp and FINISHED state.
				buildItems:
				{
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length)
					{
						playlistExpander.items = new ArrayList<>(files.length);
						int length = files.length;
						for (int i = 0; i < length; i++)
						{
							if (playlistExpander.state == Playlist.PlaylistExpander.State.CANCELLED)
								break buildItems;
							AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = files[i];
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							AudioItem audioItem = itemBuilder.build();
							playlistExpander.items.add(audioItem);
						}
					}
					playlistExpander.timestamp = System.currentTimeMillis();
					playlistExpander.state = Playlist.PlaylistExpander.State.FINISHED;
				}
				playlistExpander.source = Playlist.SourceType.MANUAL;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.id = PLAYLIST_ID;
				playlist = playlistExpander.build();
				updateAdapter();
			}
		}
		else
		{
			// The expandable flag is computed only on a fresh start; after recreation it comes
			// from the saved bundle.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this);
			if (Podcast28942_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28942_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Shows or removes the share item according to shareMenuVisible, and keeps the refresh item
	 * only when needRefresh. A spinner requested before the menu existed is started here, once the
	 * item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Toolbar actions. Go-to-current-track opens the episode screen only when the service plays
	 * this playlist and has a current index. The repeat items return true only with a playlist;
	 * shuffle items and the fallbacks reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (samePlaylist && currentTrackIndex != -1)
				{
					Intent intent = new Intent(this, Podcast28942_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast28942_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.refresh:
			saveScrollPosition();
			refreshPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		case R.id.share:
		{
			// The share text is built from what the service is playing: "listening to" the
			// now-playing text, a space, then the uri. Example: "Ep 1" and "u" give the listening
			// text for "Ep 1" followed by " u". Without a service track it uses the playlist's
			// current item, and an empty result falls back to the app title.
			String subject = "";
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
				{
					subject = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (subject.length() > 0)
						subject = subject + " ";
					subject = subject + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				subject = buildTrackDescription(playlist.getCurrentItem());
			}
			String text = subject.length() == 0
					? getString(R.string.listening_to, TitleHelper.getAppTitle(this, themeResId)) : subject;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			return true;
		}
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
			break;
		}
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
			}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this,
							(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.matchesTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marked when the activity is being kept across a configuration change; onPause resets it.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the track-info fields and refresh flags that onCreate reads back. The dialog's scroll
	 * offset is captured only while the sheet is open and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service without starting it, since playback intents start it later. The
	 * cache service is both started and bound with BIND_IMPORTANT; if it is still bound, its cache
	 * files are re-selected and merged instead. Each receiver is registered only when its field is
	 * null, and onStop nulls them, so no receiver is registered twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent playIntent = new Intent("com.ValraDex.albukhari_Mp3.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.selectFile(SHARED_CACHE_FILE);
			cacheService.loadAndMerge(CACHE_FILE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.albukhari_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.albukhari_Mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.albukhari_Mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.albukhari_Mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ValraDex.albukhari_Mp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist when the manager is idle, stops the cache sync, unbinds both
	 * services and unregisters all receivers. The cache is saved before cacheService is nulled,
	 * because the save needs the service.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so this save does not overlap its own
		// write.
		if (playlistExpandable && !Podcast28942_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null)
			playlistAdapter.setCacheSource(null);
		AudioCacheService.saveCacheIfChanged(this, cacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		// -1 leaves the last toolbar colour in place.
		if (bgColor != -1)
			toolbarColor = bgColor;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * On return to an expandable page, an expanded status triggers a fresh expansion and a saved
	 * status a load with a one-day limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast28942_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MILLISECS_PER_DAY);
			}
		}
	}

	/**
	 * Returning from the system write-settings screen: if the grant now exists, the remembered
	 * ringtone request continues with the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (!canWriteSettings())
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			else
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					saveWithPermission(pendingRequestType, pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The go-to-current-track item is visible only when the service is playing this playlist and
	 * it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean gotCurrentTrack = (playlist != null) && audioService != null;
			boolean validTrack = false;
			if (gotCurrentTrack)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (samePlaylist && currentTrackIndex != -1)
					validTrack = true;
			}
			item.setVisible(validTrack);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retained = false;
	}

	/**
	 * Cancels any metadata fetch so its callbacks no longer post dialogs for a finished activity.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Builds the track-info sheet and the progress dialog. Both ways of closing the sheet clear
	 * showingTrackInfo. Cancelling the progress dialog cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills the track-info sheet from the stored fields, or starts the fetch for the progress
	 * dialog. Each of the five sections, with its heading and rule, shows only when its text is
	 * non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			if (!showingTrackInfo || trackInfoView == null)
				break;

			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistRule = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistRule != null)
					artistRule.setVisibility(View.VISIBLE);
				if (artistView != null)
				{
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistRule != null)
					artistRule.setVisibility(View.GONE);
				if (artistView != null)
					artistView.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumRule = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumRule != null)
					albumRule.setVisibility(View.VISIBLE);
				if (albumView != null)
				{
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumRule != null)
					albumRule.setVisibility(View.GONE);
				if (albumView != null)
					albumView.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearRule = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearRule != null)
					yearRule.setVisibility(View.VISIBLE);
				if (yearView != null)
				{
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearRule != null)
					yearRule.setVisibility(View.GONE);
				if (yearView != null)
					yearView.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastRule != null)
					shoutcastRule.setVisibility(View.VISIBLE);
				if (shoutcastView != null)
				{
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastRule != null)
					shoutcastRule.setVisibility(View.GONE);
				if (shoutcastView != null)
					shoutcastView.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionRule = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionRule != null)
					descriptionRule.setVisibility(View.VISIBLE);
				if (descriptionView != null)
				{
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after layout, when the restored offset
						// can actually be reached.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionRule != null)
					descriptionRule.setVisibility(View.GONE);
				if (descriptionView != null)
					descriptionView.setVisibility(View.GONE);
			}
			break;
		}

		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem item = pendingTrackItem;
			if (item == null)
			{
				if (handler != null)
				{
					// With nothing to fetch, the dialog is removed in a posted runnable rather
					// than during its own preparation.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}
			if (item.itemType.isLiveStream())
			{
				// A live stream is fetched again only when its uri differs from the last one
				// fetched; otherwise the sheet opens with empty stream info.
				if (isNewHtml(item.uri))
				{
					pendingTrackItem = item;
					StreamTaskCallbacks callbacks = new StreamTaskCallbacks()
					{
						public void progressDialogShown()
						{
						}

						public void onCancelled()
						{
							pendingTrackItem = null;
						}

						public void onPostExecute(StreamInfo streamInfo, String html)
						{
							if (html == null)
							{
								// A null page is stored as an empty string.
								html = "";
							}
							lastHtml = html;
							showTrackInfo(item, streamInfo);
						}
					};
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(callbacks);
					currentTask = remoteTask;
					remoteTask.execute(item.uri);
				}
				else
				{
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else
			{
				pendingTrackItem = item;
				TaskCallbacks callbacks = new TaskCallbacks()
				{
					public void progressDialogShown()
					{
					}

					public void onCancelled()
					{
						pendingTrackItem = null;
					}

					public void onPostExecute(StreamInfo streamInfo)
					{
						showTrackInfo(item, streamInfo);
					}
				};
				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
					currentTask = assetTask;
					try
					{
						String filename = item.uri;
						// Asset files live under the playlist's folder when one is set, e.g.
						// folder "a" and uri "b.mp3" open "a/b.mp3".
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder))
						{
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor fd = getAssets().openFd(filename);
						assetTask.execute(fd);
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the sheet still opens, with the title and
						// description only.
						e.printStackTrace();
						currentTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				}
				else
				{
					MetadataTask metadataTask = new MetadataTask(callbacks);
					currentTask = metadataTask;
					metadataTask.execute(item.uri);
				}
			}
			break;
		}
		}
	}

	// Reconciles the cache states of the playlist's tracks with the files on storage and the player state.
	final class TrackCacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public TrackCacheSyncTask()
		{
			super();
		}

		@Override
		protected void onPostExecute(Boolean dirty)
		{
			if (!isCancelled() && dirty)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	
		@Override
		protected Boolean doInBackground(Void... voids)
		{
			boolean dirty = false;
			// Reads the fields once, so the null checks below are made on single values and the
			// services that onStop and onDestroy let go stay in hand until the loop ends.
			Playlist currentPlaylist = playlist;
			AudioCacheService cacheService = Podcast28942.this.cacheService;
			AudioService audioService = Podcast28942.this.audioService;
			if (currentPlaylist != null && cacheService != null)
			{
				// A read-only mount still counts, since only the file's existence is checked.
				boolean storageAvailable = false;
				
				String storageState = Environment.getExternalStorageState();
				if ( Environment.MEDIA_MOUNTED.equals(storageState) ||
					 Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState) )
				{
					storageAvailable = true;
				}
			
				// Re-queuing a queued download happens only when the connectivity helper allows
				// network use.
				boolean networkAllowed = ConnectivityHelper.isAllowed();
				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// For another playlist, an empty item stands in so that no row matches as
					// current.
					AudioItem currentAudioTrack = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentAudioTrack);

						// A kept download loses its keep flag if its file is gone or storage is
						// unavailable. A downloaded but unkept item becomes kept if its file
						// exists, and is reset to NONE otherwise.
						if (cacheService.isDownloaded(uri))
						{
							CacheItem tmpItem = cacheService.getItem(uri);
							if (tmpItem.keep)
							{
								boolean kept = false;
								if (storageAvailable)
								{
									if (cacheService != null &&
										tmpItem.fileName != null &&
										tmpItem.fileName.length() > 0)
									{
										String fullPathName = cacheService.getFilePath(tmpItem.fileName);
										kept = (new File(fullPathName)).exists();
									}
								}
								if (!kept)
								{
									cacheService.setKeep(uri, false);
									dirty = true;
								}
							}
							else if (tmpItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean kept = false;
								if (storageAvailable)
								{
									if (cacheService != null &&
										tmpItem.fileName != null &&
										tmpItem.fileName.length() > 0)
									{
										String fullPathName = cacheService.getFilePath(tmpItem.fileName);
										kept = (new File(fullPathName)).exists();
									}
								}
								if (kept)
								{
									cacheService.setKeep(uri, true);
								}
								else
								{
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							// Queued remote files that are not live streams are downloaded again.
							// Rows left marked playing or streaming that are not the service's
							// current track are set to STOPPED.
							CacheItem.CacheState state = tmpItem.state;
							if (networkAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.itemType.isLiveStream())
								{
									cacheService.download(item.uri, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!samePlaylist ||
										!isCurrent) )
							{
								cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
						// The current track's row mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. This runs whether or not the track was
						// downloaded.
						if (samePlaylist && isCurrent)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								dirty = true;
							}
							else if (audioService.isPaused())
							{
								cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								dirty = true;
							}
						}
					}
				}
				else
				{
					// Without a bound service only the file checks run; no playback states are
					// changed.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (cacheService.isDownloaded(uri))
						{
							CacheItem tmpItem = cacheService.getItem(uri);
							if (tmpItem.keep)
							{
								boolean kept = false;
								if (storageAvailable)
								{
									if (cacheService != null &&
										tmpItem.fileName != null &&
										tmpItem.fileName.length() > 0)
									{
										String fullPathName = cacheService.getFilePath(tmpItem.fileName);
										kept = (new File(fullPathName)).exists();
									}
								}
								if (!kept)
								{
									cacheService.setKeep(uri, false);
									dirty = true;
								}
							}
							else if (tmpItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean kept = false;
								if (storageAvailable)
								{
									if (cacheService != null &&
										tmpItem.fileName != null &&
										tmpItem.fileName.length() > 0)
									{
										String fullPathName = cacheService.getFilePath(tmpItem.fileName);
										kept = (new File(fullPathName)).exists();
									}
								}
								if (kept)
								{
									cacheService.setKeep(uri, true);
								}
								else
								{
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
						}
					}
				}
			}
			return dirty;
		}
	}

	/**
	 * Wraps buildPlayIntent in a service pending intent under the caller's request code, with no
	 * flags.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int index,
											  String title, int requestCode)
	{
		Intent intent = buildPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Play request for AudioService naming the track, the podcast player type, the playlist id,
	 * the manager prefix and an optional title. It also carries a pending intent that asks the
	 * manager to load PLAYLIST_FILE, each under a fresh request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
	{
		Intent intent = new Intent("com.ValraDex.albukhari_Mp3.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TRACK_INDEX", index);
		intent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
		if (playlist != null)
		{
			intent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast28942_PlaylistManager.getPackagePrefix());
		if (title != null && !title.isEmpty())
			intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TITLE", title);

		Intent loadIntent = Podcast28942_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		PendingIntent loadPlaylistIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
		intent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
		return intent;
	}

	/**
	 * Builds "title (artist, album, date) uri", leaving out missing parts, then wraps it in the
	 * listening_to string. Example: title "Ep 1", artist "Ann", album "Talks", uri "u" gives "Ep 1
	 * (Ann, Talks) u". An item with no title contributes only its uri.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String subject = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String trackDescription = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);
				if (gotArtist || gotAlbum || gotYear)
				{
					trackDescription += " (";

					if (gotArtist)
					{
						trackDescription += artist;
						if (gotAlbum)
							trackDescription += ", " + album;
						if (gotYear)
						{
							Date d = DateParser.parse(year);
							trackDescription += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (gotAlbum)
					{
						trackDescription += album;
						if (gotYear)
						{
							Date d = DateParser.parse(year);
							trackDescription += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (gotYear)
					{
						Date d = DateParser.parse(year);
						trackDescription += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackDescription += ")";
				}
				if (trackDescription.length() > 0)
					trackDescription += " ";
				trackDescription += item.uri;
				subject = trackDescription;
			}
			else
			{
				String mediaPath = item.uri;
				if (mediaPath != null && mediaPath.length() > 0)
				{
					subject = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, subject);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request, then asks the user. OK opens the system write-settings screen
	 * for this package, with the result in onActivityResult; cancel or dismissal clears the
	 * pending request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ValraDex.albukhari_Mp3"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Runs a ringtone, notification or alarm request once storage permission is granted. Otherwise
	 * it shows a rationale dialog or requests the permission directly, using the menu group id as
	 * the request code. The pending fields survive until onRequestPermissionsResult consumes them.
	 */
	private void saveWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestType still holds the group id here, so the result
							// comes back under the same code.
							ActivityCompat.requestPermissions(Podcast28942.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		switch(requestCode)
		{
		case CONTEXT_MENU_GROUP_RINGTONE:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_GROUP_NOTIFICATION:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_GROUP_ALARM:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony when a phone ringtone is wanted. Each failure shows its own toast. The item,
	 * folder and type then go to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.itemType.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ValraDex.albukhari_Mp3.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ValraDex.albukhari_Mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ValraDex.albukhari_Mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Only the three ringtone kinds used here are accepted; any other type throws.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameResId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);
	}

	/**
	 * Finishes a storage permission request by the group id it was sent with, using the remembered
	 * track index. The pending fields are cleared afterwards in every case, including unknown
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		switch (requestCode)
		{
		case CONTEXT_MENU_GROUP_RINGTONE:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case CONTEXT_MENU_GROUP_NOTIFICATION:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case CONTEXT_MENU_GROUP_ALARM:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
}
