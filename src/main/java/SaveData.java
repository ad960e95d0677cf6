/*
 * Persists settings and high scores in the MIDP record store POCKETGLIDER, keeping them in static
 * fields between calls. createStore must run first so records 1 to 4 exist. load and save then
 * move the fields to and from record 2 (two flag ints), record 3 (seven name and score pairs) and
 * record 4 (progress flag and progress). Each helper opens and closes the store itself, and
 * failures are caught and printed, so callers never see an error.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData {

	/**
	 * flags[0] is music and flags[1] is vibration; 1 means on.
	 */
	public static int flags[];

	public static String names[];

	public static int scores[];

	public static int saveVersion;

	public static int progress;

	public static String playerName;

	public static boolean musicOn;

	public static boolean progressFlag;

	private SaveData() {

	}

	static {
		// Until load succeeds, both flags are 0, so music and vibration report off, names are null
		// and scores are 0.
		flags = new int[2];
		saveVersion = 2;
		names = new String[7];
		scores = new int[7];
	}

	public static boolean isMusicEnabled() {
		// Any value other than 1 counts as off.
		return flags[0] == 1;
	}

	public static boolean isVibrationEnabled() {
		return flags[1] == 1;
	}

	// adds any missing records, in record id order
	public static void createStore() {

		try {

			// Each block adds the next record when the count shows it is missing, and each add
			// raises the count, so an empty store passes through all four blocks. RMS numbers
			// records from 1, and the fixed ids 2 to 4 below rely on that.
			RecordStore db = RecordStore.openRecordStore("POCKETGLIDER", true);

			// Record 1 holds a boolean and the empty player name.
			if (db.getNumRecords() == 0) {

				playerName = "";
				musicOn = false;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				dos.writeBoolean(musicOn);
				dos.writeUTF(playerName);

				byte[] bytes = baos.toByteArray();

				db.addRecord(bytes, 0, bytes.length);

				dos.close();
				baos.close();

			}

			if (db.getNumRecords() == 1) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// New stores turn music and vibration on.
				flags[0] = 1;
				flags[1] = 1;

				// The in-memory flags are set as well, so they match the stored record before load
				// runs.
				for (int i = 0; i < SaveData.flags.length; i++) {
					dos.writeInt(flags[i]);
				}

				byte[] bytes = baos.toByteArray();

				db.addRecord(bytes, 0, bytes.length);

				baos.close();
				dos.close();

			}

			if (db.getNumRecords() == 2) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// Seven default entries, each "AAA" with score 0, match the pairs loadNames reads.
				for (int i = 0; i < names.length; i++) {
					dos.writeUTF("AAA");
					dos.writeInt(0);
				}

				byte[] bytes = baos.toByteArray();

				db.addRecord(bytes, 0, bytes.length);

				baos.close();
				dos.close();

			}

			if (db.getNumRecords() == 3) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// Settings default to the progress flag off and progress 0, in the order
				// loadSettings reads them.
				dos.writeBoolean(false);
				dos.writeInt(0);

				byte[] bytes = baos.toByteArray();

				db.addRecord(bytes, 0, bytes.length);

				baos.close();
				dos.close();

			}

			db.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void load() {
		loadFlags();
		loadNames();
		loadSettings();
	}

	public static void save() {
		saveFlags();
		saveNames();
		saveSettings();
	}

	private static void loadFlags() {

		try {

			// Opening with create set to false throws if createStore has not run; the catch below
			// leaves the flags unchanged.
			RecordStore db = RecordStore.openRecordStore("POCKETGLIDER", false);

			byte[] bytes = db.getRecord(2);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

			// Reads as many ints as flags has slots, the same count saveFlags writes.
			for (int i = 0; i < SaveData.flags.length; i++) {
				SaveData.flags[i] = dis.readInt();
			}

			dis.close();
			db.closeRecordStore();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void saveFlags() {

		try {

			RecordStore db = RecordStore.openRecordStore("POCKETGLIDER", false);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			for (int i = 0; i < SaveData.flags.length; i++) {
				dos.writeInt(flags[i]);
			}

			byte[] bytes = baos.toByteArray();

			db.setRecord(2, bytes, 0, bytes.length);

			dos.close();
			baos.close();
			db.closeRecordStore();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void loadNames() {

		try {

			RecordStore db = RecordStore.openRecordStore("POCKETGLIDER", false);

			byte[] bytes = db.getRecord(3);

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

			// A record with fewer than seven pairs throws EOFException partway through, leaving
			// the earlier slots already updated.
			for (int i = 0; i < names.length; i++) {
				names[i] = dis.readUTF();
				scores[i] = dis.readInt();
			}

			dis.close();
			db.closeRecordStore();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void saveNames() {

		try {

			RecordStore db = RecordStore.openRecordStore("POCKETGLIDER", false);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// writeUTF throws NullPointerException on a null name, so names must be filled before
			// saving.
			for (int i = 0; i < names.length; i++) {
				dos.writeUTF(names[i]);
				dos.writeInt(scores[i]);
			}

			byte[] bytes = baos.toByteArray();

			db.setRecord(3, bytes, 0, bytes.length);

			dos.close();
			baos.close();
			db.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void loadSettings() {

		try {

			RecordStore db = RecordStore.openRecordStore("POCKETGLIDER", false);

			byte[] bytes = db.getRecord(4);

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

			progressFlag = dis.readBoolean();
			progress = dis.readInt();

			dis.close();
			db.closeRecordStore();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void saveSettings() {

		try {

			RecordStore db = RecordStore.openRecordStore("POCKETGLIDER", false);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// The order matches what loadSettings reads: the boolean first, then the int.
			dos.writeBoolean(progressFlag);
			dos.writeInt(progress);

			byte[] bytes = baos.toByteArray();

			db.setRecord(4, bytes, 0, bytes.length);

			dos.close();
			baos.close();
			db.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
