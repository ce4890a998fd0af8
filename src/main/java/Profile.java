/*
 * Holds one save slot's fields and turns them into a data stream and back. The stream constructor
 * reads the fields in exactly the order write() emits them, so a new field has to go into both at
 * the same position. The career accessors read the row of GameData.careerStages that careerStage
 * selects.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// One of the 3 save slots: the player's name, ranking token, quick race choices and career
public final class Profile implements GameData {

	public String name;
	public String token;
	public boolean submitted = true;
	public int car;
	public int[] colors = new int[3];
	public int track;
	public int laps = 3;
	public int careerCar;
	public int[] careerColors = new int[3];
	public int careerStage;
	public int careerTime;
	public int bestTime = Integer.MAX_VALUE;

	public Profile(String name) {
		this.name = name;
	}

	public Profile(DataInputStream in) throws IOException {
		name = in.readUTF();
		// A boolean flag comes before the token so that a null token round-trips: false means
		// nothing else was written for it.
		token = in.readBoolean() ? in.readUTF() : null;
		submitted = in.readBoolean();
		// These are single bytes and read back sign-extended, so a value stored here must fit in
		// -128..127 to come back unchanged after a save and load.
		car = in.readByte();
		track = in.readByte();
		laps = in.readByte();
		careerCar = in.readByte();
		careerStage = in.readByte();
		// The two color arrays are interleaved by index, colors[i] then careerColors[i], the same
		// order that write() uses.
		for (int i = 0; i < 3; i++) {
			colors[i] = in.readByte();
			careerColors[i] = in.readByte();
		}
		careerTime = in.readInt();
		bestTime = in.readInt();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeBoolean(token != null);
		if (token != null) {
			out.writeUTF(token);
		}
		out.writeBoolean(submitted);
		out.writeByte(car);
		out.writeByte(track);
		out.writeByte(laps);
		out.writeByte(careerCar);
		out.writeByte(careerStage);
		for (int i = 0; i < 3; i++) {
			out.writeByte(colors[i]);
			out.writeByte(careerColors[i]);
		}
		out.writeInt(careerTime);
		out.writeInt(bestTime);
	}

	public void resetCareer() {
		careerStage = 0;
		careerTime = 0;
	}

	public boolean isCareerDone() {
		// careerStage moves up by one for each won stage, so 6 means that the last of the six
		// stages has been won.
		return careerStage >= 6;
	}

	// Per career stage, GameData.careerStages holds {unlocked cars, track, laps, CPU difficulty}
	public int unlockedCars() {
		return careerStages[careerStage][0];
	}

	public int careerTrack() {
		return careerStages[careerStage][1];
	}

	public int careerLaps() {
		return careerStages[careerStage][2];
	}

	public int careerDifficulty() {
		return careerStages[careerStage][3];
	}
}
