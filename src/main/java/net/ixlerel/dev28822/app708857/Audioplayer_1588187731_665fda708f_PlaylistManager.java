/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a saved playlist
 * from a file, expands the cached playlist with track lists read from string-array resources, and
 * saves the cached playlist. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences under "STATUS", so other components can poll progress through readStatus and
 * the is* helpers. Results go out as local broadcasts. A loaded or expanded playlist is put in the
 * static shared slot before its broadcast is sent. A cancel request is handled in onStartCommand,
 * on the main thread, where it marks the current loader or expander cancelled.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588187731_665fda708f_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name here begins with this prefix plus a dot, which
	 * getActionPrefix returns; the same string also names the SharedPreferences file.
	 */
	private static final String ACTION_BASE = "net.ixlerel.dev28822.app708857.Audioplayer_1588187731_665fda708f.PlaylistManager";
	private static final String BROADCAST_BASE = ACTION_BASE+".broadcast";
	
	private static final String PLAYLIST_PREFS = ACTION_BASE;
	
	private static final String ACTION_LOAD = ACTION_BASE+".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE+".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE+".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE+".action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE+".PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE+".PLAYLIST_NOT_LOADED";	
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE+".PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE+".PLAYLIST_SAVED";
	private static final String ACTION_ERROR = BROADCAST_BASE+".ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
	 * exact constants.
	 */
	private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private LocalBroadcastManager broadcaster;
  /**
   * Static, so the cached playlist outlives each service instance; load and expand replace it, and
   * save reads it.
   */
  private static Playlist sharedPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared within this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Builds an explicit intent for this service that always sends a max age of 0; an intent
	 * without that extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, appContext, Audioplayer_1588187731_665fda708f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE+".";
	}
	
  public Audioplayer_1588187731_665fda708f_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Audioplayer_1588187731_665fda708f_PlaylistManager");
  }
  
  @Override
	public void onCreate() {
		super.onCreate();
		// Get the LocalBroadcastManager instance:
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
  
  @Override
  public void onDestroy() {
  	// Cancel a running loader (unless saving) or expander:
  	if(status != PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
  		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  	}
  	if(expander!=null && (expander.isPending() || expander.isRunning())) {
  		expander.cancel();
  	}
  	super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs before the intent is queued, so a cancel takes effect while an earlier intent is
    // still being handled rather than waiting behind it. The cancel intent is still passed to
    // super, reaches onHandleIntent and does nothing there.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
    	cancelled = true;
    	if(loader!=null) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    	}
    	if(expander!=null) {
    		expander.cancel();
    	}
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
      	// LOADING is stored first so that isLoading reports true for the whole job.
      	updateStatus(PlaylistStatus.LOADING);
      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	// The default is 24*60*60*1000 = 86,400,000 ms and applies only when the extra is absent.
      	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000l /* 1 day */);
      	Playlist data = null;
      	// Check just in case:
      	if(filename!=null && !"".equals(filename)) {
      		data = loadPlaylist(filename,maxAge);
      	}
      	else {
      		// A null or empty filename fails before any loader is made; a null filename is left
      		// out of the error broadcast.
      		updateStatus(PlaylistStatus.ERROR_LOADING);
      		broadcastError(filename, null);
      		return;
      	}      	
      	// Check if canceled:
      	if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
      		updateStatus(PlaylistStatus.CANCELLED_LOADING);
      		broadcastError(filename, null);
      		return;
      	}
      	if (data!=null) {
      		if(data!=null) {
	        // Because the cache is set before sending, a receiver that calls getSharedPlaylist on
	        // PLAYLIST_LOADED gets this playlist.
	        Intent nextIntent = new Intent();
	        //Set the action - required to make your filter fire on the right types of intents:
	        nextIntent.setAction(ACTION_PLAYLIST_LOADED);
	        //Add the default category:
	        nextIntent.addCategory( Intent.CATEGORY_DEFAULT);
	        // Cache the playlist:
	        setSharedPlaylist(data);
	        // After caching it, notify:
	        nextIntent.putExtra(EXTRA_FILENAME, filename);
	        nextIntent.putExtra(EXTRA_PLAYLIST_ID, data.id);
	        //Send the broadcast to indicate the loading finished:
	        broadcaster.sendBroadcast(nextIntent);
      		}
      		// FRESH status is already set in method loadPlaylist(String, long).
      	} else {
      		// The status sent is whatever loadPlaylist left, such as NOT_FOUND, STALE or
      		// ERROR_LOADING, so receivers can tell why nothing was loaded.
      		final Intent intent1 = new Intent();
      		intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
      		intent1.addCategory(Intent.CATEGORY_DEFAULT);
      		intent1.putExtra(EXTRA_STATUS, status.name());
      		intent1.putExtra(EXTRA_FILENAME, filename);
      		broadcaster.sendBroadcast(intent1);
      	}
      }
      else if (ACTION_EXPAND.equals(action)) {
      	updateStatus(PlaylistStatus.EXPANDING);
      	// A missing id defaults to 0, which is not a valid resource id, so getStringArray throws
      	// Resources.NotFoundException and the job ends as ERROR_EXPANDING.
      	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      	
      	// Expanding needs a playlist cached by an earlier load or expand.
      	final Playlist inputPlaylist = getSharedPlaylist();
      	if(inputPlaylist==null) {
      		updateStatus(PlaylistStatus.ERROR_EXPANDING);
      		broadcastError(null, null);
      		return;
      	}
      	final String inputPlaylistId = inputPlaylist.id;
      	
      	final boolean save;
      	
      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	// An empty filename turns saving off. A null filename still follows the extra, and
      	// savePlaylist then rejects it with ERROR_SAVING.
      	if("".equals(filename)) {
      		save = false;
      	} else {
      		save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      	}
      	
      	// Expand a playlist:
      	Playlist outPlaylist = null;
      	
      	// Check if canceled:
      	if(cancelled) {
      		// There is no early return here: outPlaylist stays null, and the !cancelled test at
      		// the end skips the ERROR_EXPANDING broadcast for this case.
      		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
      		broadcastError(null, inputPlaylist.id);
      	} else {
	      	Resources r = this.getResources();
	      	if(r!=null) {      	
	      		// The expander gets id and title through its constructor; the lines after copy
	      		// description, author, image URL and album so the expanded playlist keeps them.
	      		expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
		      	if(expander!=null) {
		      		try {
			      		final String[] files = r.getStringArray(filesResId);
			      		final String[] titles = r.getStringArray(titlesResId);
			      		final String[] descriptions = r.getStringArray(descriptionsResId);
				      	final String[] trackTypes = r.getStringArray(trackTypesResId);
			      	
				      	expander.description = inputPlaylist.description;
				    	expander.author = inputPlaylist.author;
				    	expander.imageUrl = inputPlaylist.imageUrl;
				    	expander.album = inputPlaylist.album;
		      		
				    	outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		      		} catch (Resources.NotFoundException ex) {
		      			outPlaylist = null;
		      		}
		      	}
	      	}
      	}

      	// Check if canceled:
      	if(expander!=null && expander.isCancelled()) {
      		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
      		broadcastError(null, inputPlaylistId);
      		return;
      	}
      	
      	if (outPlaylist != null)
        {
      		// EXPANDED is stored before AudioService is told and before the broadcast goes out.
      		updateStatus(PlaylistStatus.EXPANDED);
      		
	      	if(inputPlaylist!=null && outPlaylist!=null) {
	      		// The service is told about the expanded playlist once the expansion has
	      		// produced it.
	      		AudioService.onPlaylistExpanded(outPlaylist);
	      	}
      		
      		// Notify the main activity that the playlist has been expanded:
      		if(outPlaylist!=null) {
	          Intent nextIntent = new Intent();
	          //Set the action - required to make your filter fire on the right types of intents:
	          nextIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	          //Add the default category:
	          nextIntent.addCategory( Intent.CATEGORY_DEFAULT);
	          // Cache the new playlist first:
	          setSharedPlaylist(outPlaylist);
	          // After caching it, notify:
	          nextIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
	          //Send the broadcast to indicate the expanding finished:
	          broadcaster.sendBroadcast(nextIntent);
      		}
	        
	        // Save the expanded playlist if requested:
	        if(save) {	        	
	        	// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first and
	        	// then SAVED or ERROR.
	        	savePlaylist(outPlaylist, filename);
	        }
        } else if(!cancelled) {
        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, inputPlaylistId);
        }
      } else if(ACTION_SAVE.equals(action)) {
      	// This saves whatever playlist is cached; with none cached, savePlaylist reports
      	// ERROR_SAVING.
      	updateStatus(PlaylistStatus.SAVING);
      	// Save the cached playlist:
    		Playlist data = getSharedPlaylist();
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(data, filename);    		
      } else if(ACTION_CANCEL.equals(action)) {
    	// Cancelling is handled in onStartCommand()
      }
    }
  }
    
  /**
   * Needs non-null data and a non-empty filename, otherwise it reports ERROR_SAVING. On success it
   * stores SAVED, broadcasts and returns; an IOException falls through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist data, String filename) {
  	if(data!=null && filename!=null && !"".equals(filename)) {
  		updateStatus(PlaylistStatus.SAVING);
  		// The loader is stored in the shared field, so a cancel request in onStartCommand also
  		// marks a running save cancelled, while onDestroy skips it during SAVING.
  		loader = new Playlist.PlaylistLoader(data);
    	if(loader!=null) {
    		try {
	    		loader.save(this, filename);
	    		updateStatus(PlaylistStatus.SAVED);
	    		// Tell the main activity that the playlist has been saved:
	    		broadcastSaved(filename);
	    		return;
    		}
    		catch(IOException ex) {
    			ex.printStackTrace();
    		}
    		// If it comes this far, it's an error:
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		// Tell the main activity that there was an error saving the playlist:
    		broadcastError(filename, null);
    	}
  	} else {
  		updateStatus(PlaylistStatus.ERROR_SAVING);
  		// Tell the main activity that there was an error saving the playlist:
  		broadcastError(filename, null);
  	}
  }
  
  /**
   * Returns the playlist only when the load succeeded and the data passes the age check; in every
   * other case it returns null, and the stored status says why.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
    Playlist data = null;
    if(loader!=null) {
    	try {
  			final long startLoading = System.currentTimeMillis();
    		loader.load(this, filename);
    		// A cancelled or failed load is reported as ERROR_LOADING, not as a cancel;
    		// onHandleIntent's own check then changes a cancel to CANCELLED_LOADING.
    		if(loader.isCancelled() || loader.hasFailed()) {
    			// No go
    			updateStatus(PlaylistStatus.ERROR_LOADING);
    			return null;
    		}
    		// Age is counted from loader.timestamp to the start of loading. For example, with
    		// maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, diffTime is larger than
    		// maxAge, so the result is STALE and null. A negative diffTime is also stale unless
    		// maxAge <= 0.
    		final long diffTime = startLoading - loader.timestamp;
    		if(maxAge <= 0 || (diffTime >= 0 && diffTime <= maxAge)) {
    			data = loader.getPlaylist(this);
    			updateStatus(PlaylistStatus.FRESH);
    			// AudioService is told here, before onHandleIntent checks for a cancel.
    			AudioService.onPlaylistLoaded(data);
    		} else {
    			updateStatus(PlaylistStatus.STALE);
    			return null;
    		}
			} catch (FileNotFoundException ex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    return data;
	}
  
  // Notify the main activity that the playlist has been saved:
	private void broadcastSaved(String filename) {
	  final Intent intent = new Intent();
	  intent.setAction(ACTION_PLAYLIST_SAVED);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra(EXTRA_FILENAME, filename);
	  broadcaster.sendBroadcast(intent);
	}
  
  // Notify the main activity that there was an error:
	private void broadcastError(final String filename, final String playlistId) {
	  // The status comes from the field, so every caller calls updateStatus before this. Filename
	  // and id are added only when they are non-null, so receivers must treat both as optional.
	  final Intent intent = new Intent();
	  intent.setAction(ACTION_ERROR);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra(EXTRA_STATUS, status.name());
	  if(filename!=null)
	  	intent.putExtra(EXTRA_FILENAME, filename);
	  if(playlistId!=null)
	  	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  broadcaster.sendBroadcast(intent);
	}
  
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor edt = prefs.edit();
			if(edt!=null) {
				edt.putString(key,status.name());
				// commit writes synchronously, so the status is on disk before the job's next
				// step.
				edt.commit();
			}
		}
	}
	
	private void updateStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Returns UNKNOWN when no status was ever stored; valueOf works because only enum names
		// are written.
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if(prefs!=null && prefs.contains("STATUS")) {
			final String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			r = PlaylistStatus.valueOf(status);
		}
		return r;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here, and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
