/*
 * Shows a list of JSON items handed over through the launching intent, and reacts to a tap on a
 * row according to the list's type string. onCreate copies the type, title and a JSON array from
 * the intent extras into static fields and fills the adapter. getView and onItemSelected both
 * switch on that same type: getView to choose which JSON fields fill a row, onItemSelected to open
 * DetailView, start playRawVideo, toggle an audio preview, open a browser, or ask CallAPI for a
 * media record. That record comes back in onLoadedObject. onDestroy empties the static row list
 * and releases any preview player.
 */
package com.google.rtl.player.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.rtl.player.demo.rtlapp.CallAPI;
import com.google.rtl.player.demo.rtlapp.DetailElement;
import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.VideoOnDemandPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a CallAPI listener so that media lookups started by a tap in onItemSelected are answered
 * in onLoadedObject on this screen.
 */
public class DetailList extends Activity implements CallAPI.Listener {

	/**
	 * The list state is static, so the static nested adapter and the click handlers read the same
	 * values. Each onCreate overwrites them, and the screen created most recently decides them for
	 * all.
	 */
	public static String listTitle;
	/**
	 * Every switch in getView, onItemSelected and onLoadedObject uses this value. A type matching
	 * no case leaves rows unfilled and makes taps do nothing. A null type makes those switches
	 * throw NullPointerException, so the ListType extra has to be present.
	 */
	public static String listType;
	public static JSONArray data;
	public static DetailListAdapter detailListAdapter;
	/**
	 * Holds each row view that getView returns, once, until the screen is destroyed. A recycled
	 * view serves several positions, so an entry's index is not an adapter position.
	 */
	public static ArrayList<Object> rows = new ArrayList<>();
	/**
	 * Null when no preview exists, and set as soon as a preview starts loading. A later tap on a
	 * hit row releases it, as do onDestroy and the error listener.
	 */
	public static MediaPlayer audioOnDemandPlayer;

	/**
	 * Only the video list types handle the record here; every other type ignores it.
	 */
	@Override
	public void onLoadedObject(JSONObject response, String method) {

		switch (DetailList.listType) {
			case "rubriche":
			case "rubriche redazionali":
			case "ospiti":
			case "#indirettadalpalco":
			case "xeventi":
			case "live session":

				try {
					String mediaUrl = "";
					String mediaTitle = "";
					int mediaDuration = 0;
					// A record of type 202 is played. Any other type only shows a short toast.
					if (response.getInt("type") == 202) {
						// video on demand

						int videoChannel = response.getInt("channel");

						// Channel 1 plays a direct stream taken from the descriptor, and channel 2
						// plays a YouTube link. Any other channel does nothing.
						switch (videoChannel) {
							case 1:
								// The live audio player is paused before the video activity
								// starts, so the two don't play together.
								RTL1025.audioStreamService.player.pause();
								JSONObject jsonDescriptor = response.getJSONObject("descriptor");
								mediaTitle = response.getString("title");
								JSONArray deliveryInfos = jsonDescriptor.getJSONArray("deliveryInfo");
								// Each WEB, WEBIPHONEHD or WEBFULLHD entry overwrites the URL, and
								// its Durationms value overwrites the duration, so the last
								// matching entry wins. When no entry matches, playRawVideo still
								// runs with an empty URL and a duration of 0.
								for (int i = 0; i < deliveryInfos.length(); i++) {
									JSONObject deliveryInfo = (JSONObject) deliveryInfos.get(i);
									String channelType = deliveryInfo.getString("channelType");
									if (channelType.equals("WEB") || channelType.equals("WEBIPHONEHD") || channelType.equals("WEBFULLHD")) {
										mediaUrl = deliveryInfo.getString("contentUrl");
										if (!mediaUrl.startsWith("http")) {
											mediaUrl = "https:" + mediaUrl;
										}
										JSONArray sysMetadatas = deliveryInfo.getJSONArray("sysMetadata");
										for (int j = 0; j < sysMetadatas.length(); j++) {
											JSONObject sysMetadata = (JSONObject) sysMetadatas.get(j);
											if (sysMetadata.getString("name").equals("Durationms")) {
												mediaDuration = sysMetadata.getInt("value");
											}
										}
									}
								}
								playRawVideo(mediaTitle, mediaUrl, mediaDuration);
								break;
							case 2:
								RTL1025.audioStreamService.player.pause();
								String youtubeURL = response.getString("url");
								// Removing the short-link prefix leaves the bare video id for the
								// standalone player. A URL in any other form passes through whole.
								String youtubeID = youtubeURL.replace("https://youtu.be/", "");
								Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, RtlConfig.youTubeApiKey, youtubeID, 0, true, true);
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeURL));
								// If the standalone player intent throws when it starts, the same
								// URL opens in a browser instead.
								try {
									startActivity(intent);
								} catch (Exception e) {
									startActivity(browserIntent);
								}
								break;
						}
					} else {
						Toast.makeText(getApplicationContext(), "Il contenuto richiesto è disponibile su www.rtl.it.", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onLoadedArray(JSONArray response, String method) {

	}


	/**
	 * Holds the JSONObjects that onCreate adds, and fills one reusable row layout with different
	 * fields for each list type.
	 */
	private static class DetailListAdapter extends ArrayAdapter<Object> {


		public DetailListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageLoader imageLoader = ImageLoader.getInstance();

			View row;

			// The layout is inflated only when the list offers no recycled view to fill.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(R.layout.detail_list_item_row, null, false);
			} else {
				row = convertView;
			}

			ImageView rowImage = row.findViewById(R.id.itemImage);
			TextView rowFirstLabel = row.findViewById(R.id.tabletFirstLabel);
			TextView rowSecondLabel = row.findViewById(R.id.secondLabel);
			TextView rowRankLabel = row.findViewById(R.id.rankLabel);
			rowRankLabel.setTypeface(RTL1025.futuraBlack);

			// Key looked up in an item's images object, so every row asks for the image stored
			// under "300".
			String maxW = "300";

			// Get a Json object
			JSONObject rowData = (JSONObject) getItem(position);

			switch (DetailList.listType) {
				case "notizie":
					try {
						// An item whose showDate is later than now shows "[COMING SOON]" instead
						// of its date. onItemSelected uses the same test to keep such items from
						// opening.
						Boolean isComingSoon = Utils.readUTCDate(rowData.getString("showDate")).after(new Date());
						imageLoader.displayImage(rowData.getJSONObject("images").getString(maxW), rowImage);
						rowFirstLabel.setText(isComingSoon ? "[COMING SOON]" : Utils.convertUTCDate(rowData.getString("showDate"), "dd.MM.yyyy"));
						rowSecondLabel.setText(rowData.getString("title"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "podcast":
				case "pillole":
					try {
						Utils.readUTCDate(rowData.getString("publishedDate"));
						imageLoader.displayImage(rowData.getString("thumb"), rowImage);
						rowFirstLabel.setText(Utils.convertUTCDate(rowData.getString("publishedDate"), "dd.MM.yyyy"));
						rowSecondLabel.setText(rowData.getString("title"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "power hit":
				case "new hit":
					try {
						// The image and the labels sit in separate try blocks, so a song without
						// images still gets its artist and title text.
						imageLoader.displayImage(rowData.getJSONObject("song").getJSONObject("images").getString(maxW), rowImage);
					} catch (JSONException e) {
						e.printStackTrace();
						// The placeholder is used as a fallback image when the song has no images
						// object.
						imageLoader.displayImage("drawable://" + R.drawable.placeholder, rowImage);
					}
					try {
						rowFirstLabel.setText(rowData.getJSONObject("song").getJSONObject("artist").getString("name"));
						rowSecondLabel.setText(rowData.getJSONObject("song").getString("title"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "rubriche":
				case "rubriche redazionali":
					try {
						imageLoader.displayImage(rowData.getJSONObject("images").getString(maxW), rowImage);
						rowFirstLabel.setText(Utils.convertDate(rowData.getString("date"), "", "dd.MM.yyyy"));
						rowSecondLabel.setText(rowData.getString("title"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "#indirettadalpalco":
				case "ospiti":
				case "live session":
					try {
						JSONArray mediaIds = rowData.getJSONArray("mediaElementIds");
						// An empty mediaElementIds array marks the item as not yet available.
						// onItemSelected then shows a toast instead of fetching it.
						Boolean isAvailable = mediaIds.length() > 0;
						imageLoader.displayImage(rowData.getJSONObject("images").getString(maxW), rowImage);
						// For example, a date of "03.04.2020" with no media ids shows "03.04.2020
						// [COMING SOON]".
						rowFirstLabel.setText(Utils.convertDate(rowData.getString("date"), "", "dd.MM.yyyy") + (!isAvailable ? " [COMING SOON]" : ""));
						rowSecondLabel.setText(rowData.getString("title") + " " + rowData.getString("subTitle"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "xeventi":
					try {
						imageLoader.displayImage(rowData.getJSONObject("images").getString(maxW), rowImage);
						rowFirstLabel.setText(rowData.getString("title"));
						rowSecondLabel.setText(rowData.getString("subTitle"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "eventi":
					try {
						imageLoader.displayImage(rowData.getJSONObject("images").getString(maxW), rowImage);
					} catch (JSONException e) {
						e.printStackTrace();
						imageLoader.displayImage("drawable://" + R.drawable.placeholder, rowImage);
					}
					try {
						rowFirstLabel.setText(rowData.getString("performer"));
						rowSecondLabel.setText(rowData.getString("name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case "palinsesto-Programmi":
					try {
						rowSecondLabel.setTextSize(12);
						// optString gives empty strings for missing fields instead of throwing.
						// Html.fromHtml strips the markup from the schedule, and String.valueOf
						// turns the result into plain text.
						rowFirstLabel.setText(String.valueOf(Html.fromHtml(rowData.optString("schedule"))));
						// For example, name "show" with shortSpeakers "Anna" gives "SHOW con
						// Anna".
						rowSecondLabel.setText(rowData.optString("name").toUpperCase() + " con " + rowData.optString("shortSpeakers"));
						imageLoader.displayImage(rowData.optString("shortImgUrl"), rowImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case "palinsesto-Speaker":
					try {
						imageLoader.displayImage(rowData.getJSONObject("images").optString(maxW), rowImage);
						rowFirstLabel.setText("");
						rowSecondLabel.setText(rowData.optString("name").toUpperCase());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "redazione":
					try {
						imageLoader.displayImage(rowData.getJSONObject("images").optString(maxW), rowImage);
						String positionLabel = rowData.optString("position");
						String headQuarter = rowData.optString("headQuarter");
						// For example, position "Editor" and headQuarter "Rome" give "Editor -
						// Rome". An empty position leaves only "Rome".
						rowFirstLabel.setText((!positionLabel.isEmpty() ? positionLabel + " - " : "") + headQuarter);
						rowSecondLabel.setText(rowData.optString("name").toUpperCase());

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case "contest":
					try {
						imageLoader.displayImage(rowData.getJSONObject("images").getString(maxW), rowImage);
						rowFirstLabel.setText("RTL 102.5 TI REGALA");
						rowSecondLabel.setText(rowData.getString("title"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}

			// A recycled row is recorded once.
			if (!DetailList.rows.contains(row))
				DetailList.rows.add(row);

			return row;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail_list);

		TextView title = findViewById(R.id.detailListTitle);
		//gestione vista

		DetailList.listType = getIntent().getStringExtra("ListType");
		DetailList.listTitle = getIntent().getStringExtra("ListTitle");

		// The ListTitle extra has to be present, because toUpperCase is called on it directly.
		title.setText(DetailList.listTitle.toUpperCase());

		// Gestione activity
		DetailList.data = new JSONArray();
		// data starts as an empty array, so an extra that fails to parse leaves an empty list
		// instead of a null field.
		try {
			DetailList.data = new JSONArray(getIntent().getStringExtra("DetailList"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ListView listView = findViewById(R.id.detailListView);

		detailListAdapter = new DetailListAdapter(this);

		// An element that is not a JSON object is logged and skipped, so adapter positions can
		// differ from array indexes.
		for (int i = 0; i < DetailList.data.length(); ++i) {
			try {
				JSONObject jsonObj = DetailList.data.getJSONObject(i);
				detailListAdapter.add(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		listView.setAdapter(detailListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// highlight the selected row
				for (int i = 0; i < parent.getChildCount(); ++i) {
					// Only views on screen are colored: the tapped one, and no other.
					parent.getChildAt(i).setBackgroundColor(parent.getChildAt(i) == view ? Color.DKGRAY : Color.TRANSPARENT);
				}
				// The item is read from the adapter rather than from data, because skipped
				// elements can make the two indexes disagree.
				JSONObject jsonObj = (JSONObject) detailListAdapter.getItem(position);

				onItemSelected(jsonObj);
			}
		});

	}

	/**
	 * Clears the static row list so views from this screen are not kept after it ends, and stops
	 * and frees any preview player.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		DetailList.rows.clear();
		if (DetailList.audioOnDemandPlayer != null) {
			DetailList.audioOnDemandPlayer.pause();
			DetailList.audioOnDemandPlayer.release();
			DetailList.audioOnDemandPlayer = null;
		}
	}

	/**
	 * Chooses the tap's action by list type. Detail types wrap the item in a one-element array for
	 * DetailElement, and video types ask CallAPI for the media record.
	 */
	private void onItemSelected(JSONObject jsonObj) {
		Intent resultIntent = new Intent();

		// A new CallAPI is created for each tap; only the video types run it.
		CallAPI callAPI = new CallAPI();

		callAPI.addListener(this);

		JSONArray jsonArray = new JSONArray();
		DetailElement detailObject = new DetailElement();

		switch (DetailList.listType) {
			case "podcast":
			case "pillole":
				try {
					String itemTitle = jsonObj.getString("title");
					String itemUrl = jsonObj.getString("url");
					String itemDuration = jsonObj.getString("duration");

					// duration is "hh:mm:ss" or "mm:ss", converted to seconds
					String[] elements = itemDuration.split(":");
					// For example, "01:02:03" gives 3600 + 120 + 3 = 3723 seconds, and "02:03" gives
					// 123. Non-numeric parts throw NumberFormatException, and nothing plays.
					int duration = 0;
					for (String element : elements)
						duration = duration * 60 + Integer.parseInt(element);

					playRawVideo(itemTitle, itemUrl, duration);
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
				break;

			case "eventi":
				jsonArray.put(jsonObj);
				// Events are handed to DetailElement as "musica-Tour", while the ItemType extra
				// keeps the list's own type.
				detailObject = detailObject.set(jsonArray, "musica-Tour");
				resultIntent = new Intent(DetailList.this, DetailView.class);
				resultIntent.putExtra("DetailElement", detailObject).putExtra("ItemType", DetailList.listType);
				startActivity(resultIntent);
				break;
			case "power hit":
			case "new hit":
				try {
					JSONObject objSong = jsonObj.getJSONObject("song");
					JSONObject objSongItunes = objSong.getJSONObject("iTunes");
					String url = objSongItunes.optString("preview");
					// An empty preview string takes the toast branch.
					if (!url.equals("")) {
						// The preview works as a toggle: a tap with no player starts a preview,
						// and a tap while one exists stops and releases it, whichever row was
						// tapped.
						if (DetailList.audioOnDemandPlayer == null) {
							// Called before the preview is created.
							RTL1025.ShutUp();
							try {
								// The preview loads in the background and starts once it is ready,
								// so a slow network does not hold the screen. A preview that can't
								// be loaded shows the toast; one that fails later is also released.
								MediaPlayer preview = new MediaPlayer();
								preview.setDataSource(RTL1025.applicationContext, Uri.parse(url));
								preview.setOnPreparedListener(MediaPlayer::start);
								preview.setOnErrorListener((player, what, extra) -> {
									DetailList.audioOnDemandPlayer = null;
									player.release();
									Toast.makeText(RTL1025.applicationContext, R.string.cannot_play, Toast.LENGTH_LONG).show();
									return true;
								});
								preview.prepareAsync();
								// The player is stored before it is prepared, so a second tap
								// during loading releases it.
								DetailList.audioOnDemandPlayer = preview;
							} catch (Exception e) {
								Toast.makeText(RTL1025.applicationContext, R.string.cannot_play, Toast.LENGTH_LONG).show();
							}
						} else {
							DetailList.audioOnDemandPlayer.pause();
							DetailList.audioOnDemandPlayer.release();
							DetailList.audioOnDemandPlayer = null;
						}
					} else {
						Toast.makeText(RTL1025.applicationContext, R.string.cannot_play, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(RTL1025.applicationContext, R.string.cannot_play, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

				break;
			case "contest":
				try {
					// The link is built from the item's prettyId. A missing prettyId goes to the
					// JSONException catch and opens nothing.
					String contestLink = "https://www.rtl.it/giochi/" + jsonObj.getString("prettyId");
					if (contestLink != "") {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(contestLink));
							startActivity(i);
						} catch (Exception e) {
							Log.e("Detail", "error in opening ClickThrough Url");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "notizie":
				// A missing or unreadable showDate leaves this false, so the item still opens.
				Boolean isFutureContent = false;
				String title = jsonObj.optString("title");
				try {
					Date itemDate = Utils.readUTCDate(jsonObj.getString("showDate"));
					isFutureContent = itemDate.after(new Date());
				} catch (JSONException e) {
				}
				if (!isFutureContent) {
					// An analytics event is logged only for news items that actually open.
					traceFirebaseEvent(DetailList.listType, title);
					jsonArray.put(jsonObj);
					detailObject = detailObject.set(jsonArray, "notizie");
					resultIntent = new Intent(DetailList.this, DetailView.class);
					resultIntent.putExtra("DetailElement", detailObject).putExtra("ItemType", DetailList.listType);
					startActivity(resultIntent);
				}
				break;
			case "rubriche":
			case "rubriche redazionali":
			case "ospiti":
			case "#indirettadalpalco":
			case "xeventi":
			case "live session":
				try {
					JSONArray contentIds = jsonObj.getJSONArray("mediaElementIds");
					if (contentIds.length() > 0) {
						// Only the first id is fetched, and the cast needs it stored as an int.
						int mediaElementId = (int) contentIds.get(0);
						// The id is appended to the media service address, and the answer arrives
						// in onLoadedObject.
						callAPI.execute(String.format(RtlConfig.MediaService + "%s", mediaElementId));
					} else {
						Toast.makeText(getApplicationContext(), "Il video richiesto è in preparazione, sarà disponibile a breve.", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "palinsesto-Programmi":
			case "palinsesto-Speaker":
			case "redazione":
				jsonArray.put(jsonObj);
				// These three types pass their own type string as DetailElement's kind.
				detailObject = detailObject.set(jsonArray, DetailList.listType);
				resultIntent = new Intent(DetailList.this, DetailView.class);
				resultIntent.putExtra("DetailElement", detailObject).putExtra("ItemType", DetailList.listType);
				startActivity(resultIntent);
				break;
			default:
				break;

		}

	}

	/**
	 * Hands title, URL and duration to VideoOnDemandPlayer under the extras clipTitle, clipUrl and
	 * clipDuration. Both onLoadedObject and the podcast branch go through here.
	 */
	public void playRawVideo(String videoTitle, String videoUrl, int videoDuration) {
		Intent intent = new Intent(this, VideoOnDemandPlayer.class);
		intent.putExtra("clipTitle", videoTitle);
		intent.putExtra("clipUrl", videoUrl);
		intent.putExtra("clipDuration", videoDuration);
		startActivity(intent);
	}

	/**
	 * Logs an analytics event named after the list type, with the item title as its only
	 * parameter.
	 */
	public void traceFirebaseEvent(String listType, String itemTitle) {
		Bundle params = new Bundle();
		params.putString("title", itemTitle);
		Log.d("ZZZ", "firebase traced: " + params.toString());
		RtlConfig.firebaseAnalytics.logEvent(listType, params);
	}
}
