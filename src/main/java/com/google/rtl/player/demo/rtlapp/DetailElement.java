/*
 * Builds the HTML page for one detail screen from JSON items, picking the layout from a section
 * key string. set() switches on the key and reads fields from the first array item, or from every
 * item for the traffic and listening sections. It wraps them in shared body, heading and paragraph
 * fragments and returns a new DetailElement whose htmlText holds the page; the receiver itself is
 * neither read nor changed. A JSONException is printed and, in single-item branches, leaves
 * htmlText at "" because the assignment is the last step of each try. A key matching no case
 * returns an element with all fields empty.
 */
package com.google.rtl.player.demo.rtlapp;

import android.text.Html;

import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable carrier for one rendered page; in the code here only htmlText is ever assigned, so
 * elementType and backgroundImageUrl keep their "" defaults.
 */
public class DetailElement implements Serializable {

	public String elementType = "";
	public String backgroundImageUrl = "";
	public String htmlText = "";
	
	/**
	 * return a DetailElement as parsed from arrayList
	 *   
	 * @param arrayList the JSON items of the selected section
	 * @param jsonArraySelection the section the items belong to
	 * @return a new DetailElement holding the composed HTML
	 */
	public DetailElement set(JSONArray arrayList, String jsonArraySelection){
		// Every branch writes into de, not into this, so a caller must use the returned object;
		// unknown keys return it untouched.
		DetailElement de = new DetailElement();
		JSONObject item;
		String imageUrl = "";
		String title = "";
		String subTitle = "";
		String firstParagraph = "";
		String body = "";
		String writer = "";
		String prettyId = "";
		String name = "";
		String description = "";
		String speakers = "";
		String headQuarter = "";
		String position = "";
		String biography = "";
		String email = "";
		String phone = "";
		String schedule = "";
		String label = "";
		String htmlMessage = "";

		// Shared markup fragments: each branch opens with htmlBodyStart and closes with
		// htmlBodyEnd, so a rendered page is always one complete body element.
		String htmlBodyStart = "<body style=\"font-family:sans-serif\">";
		String htmlBodyEnd = "</body>";
		String htmlTitoloStart = "<h2>";
		String htmlTitoloEnd = "</h2>";
		String htmlSottotitoloStart = "<h3>";
		String htmlSottotitoloEnd = "</h3>";
		String htmlTestoStart = "<p>";
		String htmlTestoEnd = "</p>";
		// Left open on purpose: the notizie branch appends the article path, the prettyId, the
		// closing quote and the ">" before the link text.
		String htmlLinkStart = "<a href=\"http://www.radio.example";
		String htmlLinkEnd = "</a><hr />";

		String htmlAutorestart = "<hr /><p><small><em> di ";
		String htmlAutoreend = " </em></small></p>";
		String htmlContenuto = "";
		// Only the palinsesto-Palinsesto branch creates r, to pick one speaker image.
		Random r;
		switch (jsonArraySelection) {
			case "notizie":
				try {
					// JSONArray.get throws JSONException on an empty array, so an empty section
					// lands in the catch and yields htmlText "".
					item = (JSONObject) arrayList.get(0);
					// Grab the image
					imageUrl = (item.getJSONObject("images")).getString("600");
					// Grab the writer
					if (item.has("writer")) writer = (item.getJSONObject("writer")).getString("name");
					else writer = "";
					// Grab the other texts
					title = item.getString("title");
					// getString throws when a key is missing, so title, subTitle, firstParagraph,
					// body and prettyId are all required; only writer may be absent.
					subTitle = item.getString("subTitle");
					firstParagraph = item.getString("firstParagraph");
					body = item.getString("body");
					prettyId = item.getString("prettyId");

					// Page order: full-width image, title, subtitle, optional author line, lead
					// paragraph, body, then the link built from prettyId.
					htmlContenuto =  // Composizione
									"" +
									htmlBodyStart +
									"<img style=\"width:100%;\" src=\"" +
									imageUrl +
									"\" />" +

									htmlTitoloStart +
									title +
									htmlTitoloEnd +
									htmlSottotitoloStart +
									subTitle +
									htmlSottotitoloEnd +
									(!writer.isEmpty() ? htmlAutorestart + writer + htmlAutoreend : "") +
									"<hr />" +
									htmlTestoStart +
									firstParagraph +
									htmlTestoEnd +
									htmlTestoStart +
									body +
									htmlTestoEnd +
									"<hr />" +
									htmlLinkStart + "/notizie/articoli/" +
									prettyId +
									"/\">" +
									"leggi su www.radio.example" +
									htmlLinkEnd +
									htmlBodyEnd;

					// Assign text to the Detail object
					de.htmlText = htmlContenuto;
				}catch (JSONException e1) {
					// Reached before de.htmlText is assigned, so any missing required field leaves
					// the returned page empty.
					e1.printStackTrace();
				}
				break;

			case "musica-Tour":
				try {
					// Tour pages use the "400" image size, while news uses "600".
					item = (JSONObject) arrayList.get(0);
					// Grab the image
					imageUrl = (item.getJSONObject("images")).getString("400");
					// Grab the name (performer)
					String dateName = item.getString("name");
					String datePerformer = item.getString("performer");
					// grab the date list
					JSONArray tourDateArrayList = item.getJSONArray("dates");

					// Title
					htmlContenuto = htmlBodyStart +
									"<img style=\"width:100%;\" src=\"" +
									imageUrl +
									"\" />" +
									"<h2>" + dateName + "</h2>" +
									"<h3>" + datePerformer + "</h3>" +
									"<hr />";

					// Assemble the table
					htmlContenuto = htmlContenuto +"<ul>";

						// Each entry of "dates" becomes one list item; item is reused here, so the
						// outer tour object is no longer reachable through it.
						for (int i = 0; i < tourDateArrayList.length(); i++) {
							item = (JSONObject) tourDateArrayList.get(i);
							String dateLocation = item.getString("location");
							JSONObject dateCity = item.getJSONObject("city");
							// Put city and location together, only for a known city
							if (dateCity.getInt("id") > 0) {
								String dateCityName = dateCity.getString("name");
								Boolean dateIsChiefTown = dateCity.getBoolean("isChiefTown");
								String dateAbbDistrict = dateCity.getJSONObject("district").getString("abbreviation");
								dateLocation = dateCityName + (dateIsChiefTown ? "" : "(" + dateAbbDistrict + ")") + " - " + dateLocation;
							}
							String dateDateStart = item.getString("startDate");
							String dateDateEnd = item.getString("endDate");
							// isPeriod picks between a "dal … al …" range item and a single-date
							// item.
							Boolean dateIsPeriod = item.getBoolean("isPeriod");

							// Localize dates
							String localizedStartDate = Utils.convertUTCDate(dateDateStart, "dd.MM.yyyy");
							String localizedEndDate = Utils.convertUTCDate(dateDateEnd, "dd.MM.yyyy");

							if (dateIsPeriod){
								htmlContenuto = htmlContenuto + "<li>dal " + localizedStartDate + " al " + localizedEndDate + " - <strong>" + dateLocation + "</strong></li>";
							} else {
								htmlContenuto = htmlContenuto + "<li>" + localizedStartDate + " - <strong>" + dateLocation + "</strong></li>";
							}

						}


					// Close table and body
					htmlContenuto = htmlContenuto +	"</ul>" +
									"<hr />" +
									htmlBodyEnd;

					// Assign text to the Detail object
					de.htmlText = htmlContenuto;

				}catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;

			/**
			 * Palinsesto screen
			 */
			case "palinsesto-Palinsesto":
				try {
					JSONArray speakerList;
					// Grab the first item on list
					item = (JSONObject) arrayList.get(0);
					// Speaker info
					JSONObject speakersJson = item.getJSONObject("team");
					// speakerList is required: getJSONArray throws if it is absent, which empties
					// the whole page.
					speakerList = speakersJson.getJSONArray("speakerList");
					String speakerNames = "";
					List<String> speakerImageUrlList = new ArrayList<>(); // Declare and initialize the array list
					// The separator logic yields natural Italian lists. With three speakers A, B
					// and C, A gets ", ", B (index length-2) gets " e ", and C gets nothing: "A, B
					// e C". With one speaker no separator is added, and with none the subtitle
					// reads "con ".
					for (int i = 0; i < speakerList.length(); i++) {
						// each speaker
						JSONObject speakerItemObj = (JSONObject) speakerList.get(i);
						// optString returns "" for a missing name, so a nameless speaker adds only
						// its separator.
						speakerNames = speakerNames + speakerItemObj.optString("name");
						// Separate the names
						if(i < speakerList.length() - 2) {speakerNames = speakerNames + ", ";}
						else if(i == speakerList.length() - 2){speakerNames = speakerNames + " e ";}
						// each speaker image
						Boolean speakerHasImage = speakerItemObj.optBoolean("hasImage");
						// optBoolean is false when hasImage is missing, so only speakers that
						// explicitly declare an image go into the candidate list.
						if(speakerHasImage){
							String speakerImageUrl = speakerItemObj.getJSONObject("images").optString("600");
							speakerImageUrlList.add(speakerImageUrl);
						}
					}

					// Select group image or any random speaker image; with neither, imageUrl stays empty
					if (!speakersJson.optBoolean("hasImage")) {
						r = new Random();// Random
						// The guard is needed because nextInt(0) throws IllegalArgumentException;
						// nextInt(size) returns an index from 0 to size-1.
						if (!speakerImageUrlList.isEmpty())
							imageUrl = speakerImageUrlList.get(r.nextInt(speakerImageUrlList.size())); // With random value of size of array
					} else {
						imageUrl = speakersJson.getJSONObject("images").optString("600");
					}
					// Show info
					name = item.getJSONObject("program").optString("name");
					description = item.getJSONObject("program").optString("description");
					// Html.fromHtml parses the schedule markup and String.valueOf flattens it to
					// plain text, which is then wrapped in <em>.
					schedule = String.valueOf(Html.fromHtml(item.getJSONObject("program").optString("schedule")));
					htmlContenuto =  // Body
							"" +
									htmlBodyStart +
									"<img style=\"width:100%;\" src=\"" +
									imageUrl +
									"\" />" +

									// Info
									htmlTitoloStart +
									name +
									htmlTitoloEnd +

									// Speakers
									htmlSottotitoloStart +
									"con " + speakerNames +
									htmlSottotitoloEnd +

									// Description
									"<hr />" +
									description +

									// Schedule
									"<hr />" +
									"<em>" + schedule + "</em>" +
									htmlBodyEnd;

					// Assign text to the Detail object
					de.htmlText = htmlContenuto;

				}catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;

			/**
			 * Programmi screen
			 */
			case "palinsesto-Programmi":
				try {
					// name, description and schedule are required here (getString), while speakers
					// and the image fall back to "" through optString.
					item = (JSONObject) arrayList.get(0);
					// Show info
					name = item.getString("name");
					description = item.getString("description");
					schedule = String.valueOf(Html.fromHtml(item.getString("schedule")));
					// Speaker info
					speakers = item.optString("shortSpeakers");
					imageUrl = item.optString("shortImgUrlBig");
					htmlContenuto =  // Body
							"" +
									htmlBodyStart +
									"<img style=\"width:100%;\" src=\"" +
									imageUrl +
									"\" />" +

									// Info
									htmlTitoloStart +
									name +
									htmlTitoloEnd +

									// Speakers
									htmlSottotitoloStart +
									"con " + speakers +
									htmlSottotitoloEnd +

									// Description
									"<hr />" +
									description +

									// Schedule
									"<hr />" +
									"<em>" + schedule + "</em>" +
									htmlBodyEnd;

					// Assign text to the Detail object
					de.htmlText = htmlContenuto;

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			/**
			 * Speaker screen
			 * and Speaker section in Chi siamo screen
			 */
			case "redazione":
			// Both keys share this speaker layout.
			case "palinsesto-Speaker":
				try {
					// Grab the fist item on list
					item = (JSONObject) arrayList.get(0);

					// The "400" image is required; every other field is optional and defaults to
					// "".
					imageUrl = (item.getJSONObject("images")).getString("400");
					name = item.optString("name");
					position = item.optString("position");
					headQuarter = item.optString("headQuarter");
					// For example, position "Host" and headQuarter "Rome" give "Host : Rome"; an
					// empty position leaves just "Rome".
					position = (position.isEmpty() ? "" : position+" : ") + headQuarter;
					biography = item.optString("biography");
					email = item.optString("email");
					// Add html tags to the content
					htmlContenuto = "" + // composizione
							htmlBodyStart +
							"<img style=\"width:100%;\" src=\"" +
							imageUrl +
							"\" />" +

							htmlTitoloStart +
							name +
							htmlTitoloEnd +

							htmlSottotitoloStart +
							position +
							htmlSottotitoloEnd +


							"<hr />" +
							biography +
							(!email.equals("") ?
								"<hr />" +
									"scrivi a <a href=\"mailto:" + email + "\">" + email + "</a>" +
							 "" : "") +

							htmlBodyEnd;

					// Assign text to the Detail object
					de.htmlText = htmlContenuto;

				}catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;


			/**
			 * Traffico screen
			 *
			 */
			case "traffico":
				// Unlike the other branches, this one has no outer try: each road entry has its
				// own try, so one malformed entry is skipped and the rest still render.
				JSONArray autostradaEvents;

				// Table Header
				htmlContenuto = htmlBodyStart +
						htmlSottotitoloStart + "Traffico" + htmlSottotitoloEnd +
						"<hr /> ";

				// An empty array means no data arrived, so a "service unreachable" notice replaces
				// the list.
				int numberOfAutostrade = arrayList.length();

				if(numberOfAutostrade == 0){
					htmlContenuto = htmlContenuto +
							htmlTestoStart +
							"<em>" + "Il servizio di Autostrade per l'Italia è temporaneamente irraggiungibile." + "</em>" +
							htmlTestoEnd;
				}

				// for each Autostrada item
				for (int i = 0; i < numberOfAutostrade; i++) {
					try {

						// The road name is appended before events are read, so a failure inside
						// the events leaves the heading with only the events added before the
						// error.
						String autostradaName = arrayList.getJSONObject(i).getString("name");

						htmlContenuto = htmlContenuto +
								"<p style=\"color:red\"><strong>" +
								autostradaName +
								"</strong></p>";

						autostradaEvents = arrayList.getJSONObject(i).getJSONArray("events");

						for (int j = 0; j < autostradaEvents.length(); j++) {

							// Per ogni elemento della sezione
							String dateDescription = autostradaEvents.getJSONObject(j).getString("description");
							String dateDate = autostradaEvents.getJSONObject(j).getString("date");
							// Event timestamps are shown as day/month/year hour:minute via
							// Utils.convertUTCDate.
							String localizedDate = Utils.convertUTCDate(dateDate, "dd/MM/yyyy HH:mm");
							// Each event adds a description paragraph, then a gray, smaller
							// paragraph holding its date in parentheses.
							htmlContenuto = htmlContenuto + htmlTestoStart + dateDescription + htmlTestoEnd;

							// Data
							htmlContenuto = htmlContenuto +
									"<p style=\"color:gray\">" +
									"<small>" + "(" + localizedDate + ")" + "</small>" +
									htmlTestoEnd ;

						} // for each "Event" line

					}catch (JSONException e1) {
						e1.printStackTrace();
					}
				} // for each "Autostrada"

				// The closing rule and body are appended even when every entry failed, so the page
				// is always a complete body.
				htmlContenuto = htmlContenuto +
						"<hr /> " +
						htmlBodyEnd;

				// Assign text to the Detail object
				de.htmlText = htmlContenuto;

				break;

			/**
			 * Info > Chi Siamo screen
			 */
			case "info":
		        // Apriamo Body
				htmlContenuto = htmlBodyStart

						// COMPANY PROFILE
						+ "<h2 style=\"color:red\">Company profile</h2>"
						+ "<hr /> "
						// MARCHIO
						+ "<h3>MARCHIO</h3>"
						+ "<p>RTL 102.5</p>"
						// CLAIM
						+ "<h3>CLAIM</h3>"
						+ "<p>Very Normal People</p>"
						// ANNO DI FONDAZIONE
						+ "<h3>ANNO DI FONDAZIONE</h3>"
						+ "<p>1975</p>"
						// SEDI
						+ "<h3>SEDI</h3>"
						+ "<p>Milano e Roma.</p>"
						// LINEA EDITORIALE
						+ "<h3>LINEA EDITORIALE</h3>"
						+ "<p>In diretta 24h su 24 / 365 giorni all'anno / musica + informazione + intrattenimento.</p>"
						// NEWS
						+ "<h3>NEWS</h3>"
						+ "<p>In diretta ogni ora [24 edizioni al giorno].</p>"
						// INFO TRAFFICO
						+ "<h3>INFO TRAFFICO</h3>"
						+ "<p>Con Autostrade per l'italia [28 edizioni al giorno].</p>"
						// FORMAT EDITORIALE				
						+ "<h3>FORMAT EDITORIALE</h3>"
						+ "<p>Radiovisione.<br />Un progetto unico nel panorama radiofonico italiano, che permette contemporaneamente:<br /></div>"
				
							+ "<ul>"
							+ "<li>di ascoltare RTL 102.5 in radio</li>"
							+ "<li>di ascoltare e guardare RTL 102.5 in televisione</li>"
							+ "<li>di ascoltare e guardare RTL 102.5 sul web [www.radio.example]</li>"
							+ "<li>di ascoltare e guardare RTL 102.5 sul tuo smartphone o tablet.</li>"
							+ "<li>di ascoltare RTL 102.5 sul tuo smart speaker.</li>"
							+ "</ul>"
				+ "</p>"
				
						// MULTIPIATTAFORMA
						+ "<h3>MULTIPIATTAFORMA</h3>"
						+ "<p>RTL 102.5 è fruibile su tutte le piattaforme attualmente conosciute.</p>"
						// INTERATTIVITÀ
						+ "<h3>INTERATTIVITÀ</h3>"
						+ "<p>Costante con gli ascoltatori 24 ore su 24 attraverso tutti i social network e tutti gli strumenti di comunicazione attuali.</p>"
						// VERY NORMAL PEOPLE
						+ "<h3>VERY NORMAL PEOPLE</h3>"
						+ "<p>C'è un legame speciale tra RTL 102.5 e i suoi ascoltatori. RTL 102.5 e il suo pubblico hanno lo stesso mood. RTL 102.5 è vicina alla gente: è la radio dei Very Normal People.</p>"
						+ "<h3>CONTATTI</h3>"
						+ "<p>"
							+ "<a href=\"mailto:segreteria.direttore@radio.example\" title=\"Redazione\">Redazione</a>, "
							+ "<a href=\"mailto:marketing@radio.example\" title=\"Marketing\">Marketing</a>, "
							+ "<a href=\"mailto:ufficiostampa@radio.example\" title=\"Ufficio Stampa\">Ufficio Stampa</a>, "
							+ "<a href=\"mailto:musica@radio.example\" title=\"Programmazione Musicale\">Programmazione Musicale</a>, "
							+ "<a href=\"mailto:premi@radio.example\" title=\"Concorsi\">Concorsi</a>, "
							+ "<a href=\"mailto:web@radio.example\" title=\"Web\">Web</a>, "
							+ "<a href=\"mailto:mobile@radio.example\" title=\"Mobile\">Mobile</a>, "
							+ "<a href=\"mailto:qualita@radio.example\" title=\"Info FM\">Info FM</a>, "
							+ "<a href=\"mailto:dab@radio.example\" title=\"Info DAB\">Info DAB</a>, "
							+ "<a href=\"mailto:radioweb@radio.example\" title=\"Info Streaming\">Info Streaming</a>."
						+ "</p>"
						+ "<hr /> "

						// APP VERSION
						+ "<p style=\"color:gray\">"
						+ "<small> versione " + RTL1025.version + " build " + RTL1025.versionCode + "</small>"
						+ "</p>";

				// Chiudiamo Body
				htmlContenuto = htmlContenuto + htmlBodyEnd;

				// Assign text to the Detail object
				de.htmlText = htmlContenuto;

				// The info page is fixed text; arrayList is ignored, and only RTL1025.version and
				// RTL1025.versionCode vary between builds.
				break;//end info

			/**
			 * Info > Come ascoltarci screen
			 */
			case "comeascoltarci":
		        // Apriamo Body
				htmlContenuto = htmlBodyStart

						// COME ASCOLTARCI
						+ "<h3>Come ascoltarci</h3>"
						+ "<hr /> "

						;//end

				// Cycle for each element
				for (int i = 0; i < arrayList.length(); i++) {
					// Each item needs both label and htmlMessage; if either is missing, only that
					// item is skipped, because both are read before anything is appended.
					try {

						// Per ogni item della sezione
						label = arrayList.getJSONObject(i).getString("label");
						htmlMessage = arrayList.getJSONObject(i).getString("htmlMessage");

						// Build the entry
						htmlContenuto = htmlContenuto + // composizione
								"<p style=\"color:red\"><strong>" + label + "</strong></p>" +
								"<p>" + htmlMessage + "</p>";

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} // for each element

				// Chiudiamo Body
				htmlContenuto = htmlContenuto + htmlBodyEnd;

				// Assign text to the Detail object
				de.htmlText = htmlContenuto;

				// Items appear in array order, each as a red bold label followed by its message.
				break;//end comeascoltarci

			/**
			 * Info > Contatti screen
			 */
			case "contatti":
		        // Apriamo Body
				htmlContenuto = htmlBodyStart

						// CONTATTI
						+ "<h2>Contatti</h2>"
						+ "<hr /> "
						;//end

				// The contacts page ignores arrayList; phone is reused for two fixed tel: and sms:
				// links.
				phone = "<a href=\"tel:02123456\">02 12.34.56</a>";
				htmlContenuto = htmlContenuto +
								"<p>diretta: " + phone + "</p>";

				phone = "<a href=\"sms:3000000000\">300 000 0000</a>";
				 htmlContenuto = htmlContenuto +
						"<p>inviaci un sms: " + phone + "</p>";

				// Chiudiamo Body
				htmlContenuto = htmlContenuto + "<hr /> " + htmlBodyEnd;


				// Assign text to the Detail object
				de.htmlText = htmlContenuto;

				// Nothing after the switch changes de, so every branch's result is returned as
				// built.
				break;//end contatti


		} // switch


		/**
		 * return the Detail object
		 */
		return de;
	}
}
