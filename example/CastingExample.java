/*
 * Runs the casting and library flow once as a Robolectric test and prints what it sees. An AppleTv
 * server is started and advertised, discovery is awaited, and the first listed device is selected.
 * Play, position reports, seek, pause, resume, a photo and stop then follow in that order.
 * Position reports come as Handler messages and print only when the main looper is idled. The
 * second half pages through a SpotifyWebApi server's saved tracks, then reads albums, new releases
 * and playlists, following the URLs each answer carries.
 */
import android.os.Handler;
import android.os.Looper;

import com.calbeza.airplay.AirPlayCommands;
import com.calbeza.airplay.AirPlayController;
import com.calbeza.airplay.AirPlayDevice;
import com.calbeza.dlnasdk.MediaItem;
import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.spotify.SpotifyAlbum;
import com.peltemex.musicplayer.models.spotify.SpotifyPlaylist;
import com.peltemex.musicplayer.models.spotify.SpotifyResponse;
import com.peltemex.musicplayer.spotifyapi.SpotifyRequest;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.fourthline.cling.support.model.PositionInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.AppleTv;
import standin.SpotifyWebApi;

/**
 * An app's part: casts to the stand-in Apple TV and reads the stand-in Spotify library.
 * Run it with: mvn -q test -Dtest=CastingExample
 */
@RunWith(RobolectricTestRunner.class)
public class CastingExample {

	@Test
	public void run() throws Exception {
		// No password, so the server sends no Digest challenge; not silent, so it registers over
		// JmDNS and discovery can find it by name.
		AppleTv appleTv = new AppleTv("10.77.0.250", "Living Room", null, false);
		appleTv.start();
		new AirPlayController(RuntimeEnvironment.getApplication()).start();
		// Polls every 200 ms, with no time limit, until discovery lists a device.
		while (AirPlayController.getDeviceList().isEmpty()) {
			Thread.sleep(200);
		}
		AirPlayDevice device = AirPlayController.getDeviceList().get(0);
		System.out.println("Found " + device.getName() + ", selected: " + AirPlayController.setSelectedDevice(device.getId()));

		AirPlayController.play(new MediaItem("http://media.invalid/harbour.mp4", MediaItem.MediaType.VIDEO));
		Handler handler = new Handler(Looper.getMainLooper(), message -> {
			PositionInfo info = (PositionInfo) message.obj;
			System.out.println("Position " + info.getRelTime() + " of " + info.getTrackDuration());
			return true;
		});
		// The playback test idles the main looper to receive these reports; here both reports
		// print when the looper is idled below.
		AirPlayController.getPlayState(handler);
		// In seconds: the playback test expects seek(30) to put the server at 30 and to report
		// 00:00:30.
		AirPlayController.seek(30);
		AirPlayController.getPlayState(handler);
		ShadowLooper.idleMainLooper();
		AirPlayController.pause(true, handler);
		System.out.println("Paused: " + AirPlayController.isPaused());
		AirPlayController.pause(false, handler);
		System.out.println("State: " + AirPlayController.getAirPlayState());
		System.out.println("Playback info: " + AirPlayCommands.playbackInfoCommand().getContentParameterMap());
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
		// The file's path, URL-encoded, follows port 4242 on the loopback host; the playback test
		// expects the server then to hold the file's exact bytes.
		AirPlayCommands.playPhotoCommand("http://127.0.0.1:4242/" + URLEncoder.encode(photo.getPath(), "UTF-8"), true);
		System.out.println("Photo shown: " + (appleTv.photo != null ? appleTv.photo.length + " bytes" : "none"));
		AirPlayController.stopPlayback();
		// The server clears location on POST /stop, so this prints null once stopping has worked.
		System.out.println("Stopped, playing: " + appleTv.location);

		SpotifyWebApi api = new SpotifyWebApi(Paths.get("stubs/spotify-library.json"), "example-token");
		SpotifyRequest spotify = SpotifyRequest.getInstance();
		String page = api.baseUrl() + "/v1/me/tracks?limit=2";
		// The last page's nextPageUrl is the text "null", not a Java null; three saved tracks at
		// limit=2 make two passes, of two tracks and then one.
		while (!"null".equals(page)) {
			SpotifyAlbum saved = spotify.getSavedTracks(page, "example-token");
			print("Saved tracks page", saved);
			page = saved.nextPageUrl;
		}
		for (Album album : spotify.getSavedAlbums(api.baseUrl() + "/v1/me/albums", "example-token").getAlbums()) {
			print("Saved album", album);
		}
		SpotifyResponse releases = spotify.getNewReleases(api.baseUrl() + "/v1/browse/new-releases", "example-token");
		for (Album album : releases.getAlbums()) {
			System.out.println("New release: " + album.title + " by " + album.artistName);
		}
		// get(0) needs at least one new release, and the cast reaches albumUrl, which is a
		// SpotifyAlbum field.
		print("Songs of " + releases.getAlbums().get(0).title,
				spotify.getSongsFromAlbumUrl(((SpotifyAlbum) releases.getAlbums().get(0)).albumUrl, "example-token").getSongs());
		SpotifyResponse playlists = spotify.getMyPlayLists(api.baseUrl() + "/v1/me/playlists", "example-token");
		for (Album playlist : playlists.getPlaylists()) {
			System.out.println("Playlist: " + playlist.title + " (" + playlist.songCount + " songs)");
		}
		SpotifyPlaylist first = (SpotifyPlaylist) playlists.getPlaylists().get(0);
		print("Songs of " + first.title, spotify.getSongsFromPlaylistUrl(first.getPlaylistUrl(), "example-token").getSongs());
		api.stop();
		appleTv.stop();
	}

	private static void print(String heading, Album album) {
		print(heading + " " + album.title, album.getSongArrayList());
	}

	private static void print(String heading, Iterable<Song> songs) {
		System.out.println(heading + ":");
		for (Song song : songs) {
			// duration is in milliseconds and integer division drops the rest, so 201000 and
			// 201999 both print 201 s.
			System.out.println("  " + song.trackNumber + ". " + song.title + " - " + song.artistName + " (" + song.albumName + ", "
					+ song.duration / 1000 + " s) " + song.getStreamURL());
		}
	}
}
