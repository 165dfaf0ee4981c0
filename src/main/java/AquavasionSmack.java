/*
 * A Processing sketch for a click-the-target game with a timed round and a high-score table.
 * `mouseReleased` passes each click to every `Clickers.kill`, which adds points and updates the
 * live "you" entry in `scores`. `draw` renders the countdown arc, the table and the score, and
 * switches to name entry when the round timer in `times` index 0 runs out. `keyTyped` and
 * `enterName` then store the named score, write `bunk/hs.txt` and reset the round. `audioUpdate`
 * crossfades three looping tracks, and `setupme` must fill `times` and `clickers` before `draw`
 * runs.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

public class AquavasionSmack extends PApplet {

	AudioPlayer music;
	AudioPlayer music2;
	AudioPlayer music3;
	AudioPlayer player;
	Minim minim;

	/**
	 * `fading` is set when round music starts and cleared at round end; `fading2` guards the
	 * single bonus spawn and is cleared when the bonus is hit or the round ends.
	 */
	boolean fading = false, fading2 = false;
	int xVal, yVal, sizeVal, scoreVal=0, finalScore = 0, multiplier = 0;
	boolean game = true;
	PShape lvlone;
	PImage hammer;

	PFont font;
	PFont font2;

	String input = "", useinput = "";
	boolean type = false;

	ArrayList scores;
	int arrayVal = 0;
	ArrayList clickers;
	int noofclickers = 0;
	/**
	 * `timerCountdown` is the remaining-time threshold in ms that triggers the bonus phase; each
	 * bonus spawn lowers it by 300 until it reaches 300.
	 */
	int starttime = 0, delaytimeVal = 0, timerCountdown = 3300;
	ArrayList times;
	
	float radius = 40;
	/**
	 * These take `mouseX` and `mouseY` at construction, but `setupme` overwrites them with the
	 * arc's fixed position.
	 */
	float centerX = mouseX, centerY = mouseY;
	float nx, ny;
	int amountOfSeconds = 60;
	float angle;

	int timeLeft;

	PrintWriter file;
	
	boolean runonceTimer = true;
	boolean success = true;
	boolean beatscore = false;	

	public void setup() {
		setupme();
	}

	public void draw() {
		
		TimerMe me = ((TimerMe) times.get(0));

		starttime = me.startTime();

		// Sorting is ascending by score, so the highest score ends up last in the list.
		Collections.sort(scores);


		textFont(font);
		background(10,100,150);
		shapeMode(CORNER);
		shape(lvlone,0,0,width,height);

		noStroke();
		fill(100,255,100, 150);
		
		// `angle` is the time-left fraction of a full turn, shifted back a quarter turn so that
		// zero points up.
		angle = TWO_PI/me.delayTime()*me.timeLeft() - HALF_PI;
		nx = centerX + radius * cos(angle);
		ny = centerY + radius * sin(angle);
		fill(255, 100);

		
		pushMatrix();
		translate(centerX, centerY); // Arc's origin at its center
		rotate(radians(-90)); // Start the arc at the top
		// The arc shrinks with the time left; for example, 6000 ms left of 12000 maps to PI, a
		// half circle.
		float mapped = map(me.timeLeft(), 0, me.delayTime(), 0, TWO_PI);
		arc(0, 0, radius * 2, radius * 2, 0, mapped); // Draw arc
		popMatrix(); // Restore last matrix
		
		
		if (scoreVal >= 1 && !type) {

			textAlign(CENTER);

			// With 5 s or more left, hits earn no bonus, so the +10 set during the bonus phase
			// lasts only until the next round starts.
			if (floor(me.timeLeft()/1000) >= 5) {
				multiplier = 0;
			}

			// With `timerCountdown` at 3300, this spawns clicker 3 once, when under 3.3 s remain,
			// and sets the next round's threshold to 3000.
			if (me.timeLeft() < timerCountdown) {
				
				if (!fading2 && me.timeLeft() > 0) {
					audioUpdate(3, 100);
					multiplier = 10;

					clickers.add(new Clickers(3,0,0,0));

					if (timerCountdown>300) {
						timerCountdown-=300;
					}
					fading2 = true;
				}
				fill(255, 200);		
				textSize(37);
				text("quickly!", width/2, height/6);
				textSize(60);
				text(me.timeLeft(), width/2, height/3.5f);
				
				textSize(24);
			}
			
			fill(255,200);		
			textSize(40);

			// Seconds are zero-padded, so 7400 ms displays as "07".
			if (floor(me.timeLeft()/1000) < 10) {
				text("0"+floor(me.timeLeft()/1000), centerX, centerY*5/4);
			}
			else if (floor(me.timeLeft()/1000) >= 10) {
				text(floor(me.timeLeft()/1000), centerX, centerY*5/4);
			}
			
			textSize(24);

			textAlign(LEFT);
		}

		fill(255,255);
		textAlign(RIGHT);

		fill(255, 150);
		for (int i = 0; i < scores.size(); i++) {
			scoreKeep keep = (scoreKeep) scores.get(i);

			// The last entry, the top score after sorting, is drawn solid white; the entry added
			// by `kill` under the literal "you" is drawn yellow.
			if (i > (scores.size()-2)) {
				fill(255,255);
			} else if (keep.meName() == "you") {
				fill(250, 250, 30,255);
			} else {
				fill(200, 255, 90, 100);
			}
			
			// `map(i,0,n,n,0)` equals n-i, so the last entry sits at y=25 and the first at
			// y=5+20n, which lists the table highest first.
			text(keep.toString(), width-10, (5+20*(map(i, 0, scores.size(), scores.size(), 0))));
		}

		fill(255,255);		
		textAlign(LEFT);

		for (int i = 0; i < clickers.size(); i++) {
			((Clickers) clickers.get(i)).display();
		}


		textAlign(LEFT);
		if (scoreVal > finalScore) {
			fill(90,255,90);
		}

		if (scoreVal < finalScore) {
			fill(255,90,90);
		}
		text(Integer.toString(scoreVal)+" (beat "+finalScore+")",10,24);

		textAlign(CENTER);
		fill(255);
		textSize(20);
		if (scores.size() >= 1) {
			scoreKeep keep = (scoreKeep) scores.get(scores.size()-1);
			text(keep.meName()+", you're winner!",width/2,height-10);
		}

		textSize(24);
		textAlign(LEFT);

		if (scoreVal >= 1) {

			// The round length is reset every frame to 12000 ms plus `delaytimeVal`.
			me.delayIn(12000+delaytimeVal);
			
			// Starts the round timer once per round; enterName and the r reset set runonceTimer again.
			if (runonceTimer) {

				if (!fading) {
					audioUpdate(2, 100);
					fading = true;
				}
				delaytimeVal = 0;
				me.start();
				runonceTimer = false;
			}
			
			// Setting `game` to false stops `kill` from registering hits while the name is typed.
			if (me.isFinished()) 
			{
				game = false;
				type = true;
			}
		} 
		else if (scoreVal == 0) {
			starttime = millis();
		}

		if (type) {

			
			// Removing clickers in the order 2, 1, 0 keeps each lower index valid while the higher
			// ones are removed.
			if (fading) {
				audioUpdate(1,1);
				clickers.remove(2);
				clickers.remove(1);
				clickers.remove(0);
				fading=false; 
				fading2=false;
			}

			shapeMode(CENTER);
			shape(loadShape("both.svg"),width/2,height/2,300,300);

			shapeMode(CORNER);

			starttime = millis();
			textAlign(CENTER);
			textSize(50);
			text("Your name?",width/2,height-height/7-50);
			fill(0xffdcc425);
			textFont(font2);
			text(input+"_",width/2,height-height/7);
			textFont(font);
			textAlign(LEFT);
		}



		// Plays once per round when the target is reached; enterName re-arms success.
		if (scoreVal >= finalScore && success) {
			if (player != null) {
				player.close();
			}
			player = minim.loadFile("success.mp3", 512);
			player.play();
			success = false;
		}
	}


	/**
	 * Mode 1 brings up the quiet track, mode 2 the main track, and mode 3 the bonus track with
	 * main at -3 dB; -80 dB effectively silences a track. Every shift starts from `music`'s
	 * current gain, and `fadeTime` is in ms.
	 */
	public void audioUpdate(int mode, int fadeTime) {

		if (mode == 1) {
			music2.rewind();
			music2.shiftGain(music.getGain(), 13, fadeTime);
			music.shiftGain(music.getGain(), -80, fadeTime);
			music3.shiftGain(music.getGain(), -80, fadeTime);
		}

		if (mode == 2) {
			music.shiftGain(music.getGain(), 13, fadeTime);
			music2.shiftGain(music.getGain(), -80, fadeTime);
			music3.shiftGain(music.getGain(), -80, fadeTime);
		}

		if (mode == 3) {
			music3.rewind();
			music.shiftGain(music.getGain(), -3, fadeTime);
			music2.shiftGain(music.getGain(), -80, fadeTime);
			music3.shiftGain(music.getGain(), 5, fadeTime);
		}
	}
	

	class Clickers {

		PVector position;
		PShape shapeVal;
		int objVal, sizeVal, xVal, yVal, inputVal;

		/**
		 * The constructor ignores `inputVal`. It picks a size from 79 to 99 and keeps the whole
		 * shape inside the window; for example, size 90 on a width of 600 gives x from 45 to 555.
		 */
		Clickers (int objVal, int inputVal, int px, int py) {
			sizeVal = (int) random(79,100);
			xVal = (int) random(sizeVal/2, width-sizeVal/2);
			yVal = (int) random(sizeVal/2, height-sizeVal/2);
			this.objVal = objVal;
			position = new PVector(px, py);
		}

		public void display() {
			shapeMode(CENTER);
			shape(loadShape("guy"+objVal+".svg"),xVal,yVal,sizeVal,sizeVal);
			shapeMode(CORNER);
		}

		public void kill() {

			// The hit box is the square of `sizeVal` around the centre, and it only counts while
			// `game` is true.
			if (game && mouseX>xVal-sizeVal/2 && mouseY > yVal-sizeVal/2 && mouseX<xVal+sizeVal/2 && mouseY<yVal+sizeVal/2) {
				
				// Each clicker restarts its own timer, at `times` index `objVal`, for 1500 ms, so
				// `timeLeft` is positive and the hit sprite is drawn.
				TimerMe me = ((TimerMe) times.get(objVal));

				me.delayIn(1500);
				me.start();
				
				if (me.timeLeft()>0) {
					shapeMode(CENTER);
					shape(loadShape("guy"+objVal+"a"+".svg"),xVal,yVal,sizeVal,sizeVal);
					shapeMode(CORNER);
				}
				sizeVal = (int) random(79,100);
				load();
				// Normal clickers give 10 plus `multiplier`, or 20 during the bonus phase. The
				// bonus clicker gives no points; instead it moves the round timer's start 5000 ms
				// later, adding 5 s, removes itself at index 2 and restores the main track.
				if (objVal != 3) {
					scoreVal += 10+multiplier;
				}
				if (objVal == 3) {
					((TimerMe) times.get(0)).startIn(5000);
					clickers.remove(2);
					audioUpdate(2, 100);
					fading2 = false;
				}

				if (player != null) {
					player.close();
				}
				player = minim.loadFile("squeeze"+objVal+".mp3", 512);
				player.play();

				// The previous live entry is replaced so that the table holds one current score
				// for the player.
				for (int i = 0; i < scores.size(); i++) {
					if (((scoreKeep) scores.get(i)).meName() == "you") {
						scores.remove(i); 
					}
				}

				scores.add(new scoreKeep("you", scoreVal));
			}
		}

		public void load() {
			sizeVal = (int) random(79,100);
			xVal = (int) random(sizeVal/2, width-sizeVal/2);
			yVal = (int) random(sizeVal/2, height-sizeVal/2);
		}

		public PVector getPosition(){
			return position;
		}
	}

	/**
	 * `run` is empty, so `readFile` and `writeFile` execute on the thread that calls them.
	 */
	class FileAccess extends Thread {

		String[] justInput;
		String nameInput;
		int scoreInput;


		public void run() {
		}

		public void readFile() {

			// Lines must be "name<TAB>score"; a line that does not split into exactly two fields
			// is skipped.
			for (int i = scores.size()-1; i >= 0; i--) {
				scores.remove(i);
			}

			justInput = loadStrings(sketchPath("bunk/hs.txt"));
			for (int i = 0 ; i < justInput.length; i++) {
				String[] diffInput = split(justInput[i], '\t');
				if (diffInput.length == 2) {
					nameInput = diffInput[0];
					scoreInput = parseInt(diffInput[1]);

					scores.add(new scoreKeep(nameInput,scoreInput));
				}
			}
		}

		/**
		 * The file is overwritten with every entry except the live "you" one, and a failure only
		 * prints a message.
		 */
		public void writeFile() {
			try{
				file = createWriter(sketchPath("bunk/hs.txt"));

				for (int i = 0; i < scores.size(); i++) {
					scoreKeep keep = (scoreKeep) scores.get(i);
					if (keep.meName() != "you") {
						file.println(keep.meName()+"\t"+keep.meScore());
					}
				}
				file.close();
			}
			catch(Exception e){
				println("Error: Can't open file!");
			}
		}
	}


	/**
	 * `TimerMe` is a millis-based countdown. For example, with a delay of 12000 started at 1000,
	 * `timeLeft` at 8000 is 5000, and `startIn(5000)` raises it to 10000.
	 */
	class TimerMe {
		int starttime, delaytime;

		public void delayIn(int delaytime) {

			this.delaytime = delaytime;
		}

		public void start() {
			starttime = millis();
		}

		public void startIn(int i) {
			starttime += i;
		}

		public boolean isFinished() {
			if ((millis() - starttime) >= delaytime){
				return true;
			} 
			else return false;
		}

		public int timeLeft() {
			return delaytime - (millis()-starttime);
		}

		public int startTime() {
			return starttime;
		}

		public int delayTime() {
			return delaytime;
		}
	}




	/**
	 * Backspace deletes, a leading space is ignored, and appending stops once `input` has 11
	 * characters. Enter on empty input saves the name "opponent". Outside name entry, 'r' resets
	 * the score and re-arms the round timer.
	 */
	public void keyTyped() {

		if (type) {

			if (key==BACKSPACE && input.length()==0) {
				input = "";
			} 
			else if (key==BACKSPACE && input.length()>0) {
				input = input.substring(0, input.length()-1);
			} 
			else if (key == 32 && input.length() == 0) { 
				input = "";
			} 
			else if (key == ENTER && !input.equals(""))
			{
				useinput = input;
				enterName();
			} 
			else if (key == ENTER && input.equals(""))
			{
				useinput = "opponent";
				enterName();
			}
			else if (key!=ENTER && input.length()<11) {
				input+=key;
			}
		}

		if (!type && key == 'r'){
			scoreVal = 0;
			runonceTimer = true;
		}
	}

	/**
	 * The named entry replaces "you", the target rises if it was met, and clickers 1 and 2 removed
	 * at round end are re-added. `success` and `runonceTimer` re-arm the next round's sound and
	 * timer.
	 */
	public void enterName() {
		for (int i = 0; i < scores.size(); i++) {
			if (((scoreKeep) scores.get(i)).meName() == "you") {
				scores.remove(i); 
			}
		}

		scores.add(new scoreKeep(useinput, scoreVal));

		if (scoreVal >= finalScore) {
			finalScore = scoreVal;
		}

		scoreVal = 0;

		input = ""; 
		game = true; 
		type = false;

		Collections.sort(scores);

		FileAccess access = new FileAccess();

		access.start();
		access.writeFile();

		clickers.add(new Clickers(1, 0, 0, 0));
		clickers.add(new Clickers(2, 0, 0, 0));
		success = true;
		runonceTimer = true;
	}

	public void mouseReleased() {

		for (int i = 0; i < clickers.size(); i++) {
			((Clickers) clickers.get(i)).kill();
		}
	}

	/**
	 * `compareTo` orders by score ascending, using the score difference.
	 */
	class scoreKeep implements Comparable {
		int score;
		String name;

		scoreKeep(String name, int score) {
			this.name = name;
			this.score = score;
		}

		public String toString(){
			return name+": "+score;
		}

		public String meName() {
			return name;
		}

		public int meScore() {
			return score;
		}

		public int compareTo(Object o) {
			scoreKeep keep = (scoreKeep) o;
			return score - keep.score; 
		} 
	}

	/**
	 * The starting target is set to 130 whatever the file held. `audioUpdate(1, 1)` begins on the
	 * quiet track, and the four `times` entries serve index 0 as the round timer and 1–3 for each
	 * `objVal`.
	 */
	public void setupme() {
		size(600, 400);
		frame.setTitle("Aquavasion Smack");
		font = createFont("dnk.ttf", 24);
		font2 = createFont("RevseVy.ttf", 50);
		lvlone = loadShape("lvlone.svg");
		hammer = loadImage("hammer.png");
		smooth();
		cursor(hammer,5,15);
		
		scores = new ArrayList();
		clickers = new ArrayList();
		times = new ArrayList();

		minim = new Minim(this);

		FileAccess access = new FileAccess();

		access.start();
		access.readFile();

		finalScore = 130;
		
		clickers.add(new Clickers(1, 0, 0, 0));
		clickers.add(new Clickers(2, 0, 0, 0));

		centerX = width/12;
		centerY = height/6;

		music = minim.loadFile("evn_theyre_coming.mp3", 512);
		music.loop();
		music2 = minim.loadFile("evn_its_pretty_quiet.mp3", 512);
		music2.loop();
		music3 = minim.loadFile("evn_twitch.mp3", 512);
		music3.loop();

		audioUpdate(1, 1);

		times.add(new TimerMe());
		times.add(new TimerMe());
		times.add(new TimerMe());
		times.add(new TimerMe());
	}

	//stop app method
	public void stop(){
		// The effect player is closed before Minim is stopped, because each hit or success
		// replaces it.
		if (player != null) {
			player.close();
		}
		minim.stop();
		super.stop();
	}

	public static void main(String[] args) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "AquavasionSmack" });
	}

}
