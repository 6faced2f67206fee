/*
 * Runs a bubble-shooter board. A Handler loop calls tick every 40 ms, which either advances a
 * flying shot or counts idle time. When the shot lands, stick snaps it into the grid, pops
 * same-coloured groups of three or more, drops bubbles no longer joined to row 0, and lowers the
 * compressor every eighth shot. The grid, the shot fields and state are shared by tick, touch and
 * drawing, all on the main thread. Bitmaps are only made in onSizeChanged, and draw skips any that
 * are still null.
 */
package com.daldavel.angryshooter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

//The board: hex rows of bubbles under the compressor, the launcher at the bottom.
//The model works in units of a 256 x 384 board; drawing and touches scale it to the view.
public class GameView extends View {
	static final int COLS = 8, ROWS = 13, COLORS = 8;
	/**
	 * D is the bubble diameter. RH is the vertical pitch of hex rows, less than D so that odd rows
	 * nest between even ones. W = 8 * 32 = 256.
	 */
	static final float D = 32, RH = 28, W = COLS * D, H = 384;
	/**
	 * The shot starts at y = 352, and a bubble whose centre is below LOSE_Y = 320 ends the game.
	 */
	static final float LAUNCH_X = W / 2, LAUNCH_Y = H - D, LOSE_Y = LAUNCH_Y - D, SPEED = 16;
	/**
	 * At 40 ms per tick, HURRY_TICKS is 8 s and FIRE_TICKS is 12 s of idle time with rush on.
	 */
	static final int TICK_MS = 40, SHOTS_PER_STEP = 8, HURRY_TICKS = 200, FIRE_TICKS = 300;
	static final int PLAYING = 0, WON = 1, LOST = 2;

	SoundManager soundManager;
	Random random = new Random();
	int[][] grid = new int[ROWS][COLS];//0 is empty, else the bubble's colour 1 to 8
	int current, next, shotColor;
	int compressor, shots, idleTicks, state;
	boolean flying, hurry, running;
	/**
	 * aimX, aimY is a unit vector from the launcher; (0, -1) aims straight up.
	 */
	float aimX = 0, aimY = -1, shotX, shotY, dx, dy;
	float sx = 1, sy = 1;//view pixels per board unit

	private BmpWrap[] bubbles = new BmpWrap[COLORS];
	private BmpWrap background = new BmpWrap(R.drawable.background);
	private BmpWrap compressorHead = new BmpWrap(R.drawable.compressor);
	private BmpWrap compressorBody = new BmpWrap(R.drawable.compressor_body);
	private BmpWrap launcher = new BmpWrap(R.drawable.launcher);
	private BmpWrap hurryPanel = new BmpWrap(R.drawable.hurry);
	private BmpWrap winPanel = new BmpWrap(R.drawable.win_panel);
	private BmpWrap losePanel = new BmpWrap(R.drawable.lose_panel);
	private Paint paint = new Paint();
	private RectF bodyRect = new RectF();
	private Handler handler = new Handler();

	private Runnable tickRunnable = new Runnable() {
		public void run() {
			// Rescheduling only while running means stop both removes a pending post and keeps a
			// tick already running from queueing another.
			tick();
			if (running)
				handler.postDelayed(this, TICK_MS);
		}
	};

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < COLORS; i++)
			bubbles[i] = new BmpWrap(R.drawable.bubble_1 + i);
		paint.setColor(0xffffffff);
		paint.setStrokeWidth(3);
		newGame();
	}

	void start() {
		// The guard keeps repeated onResume calls from posting two loops, which would tick twice
		// as fast.
		if (!running) {
			running = true;
			handler.postDelayed(tickRunnable, TICK_MS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tickRunnable);
	}

	void newGame() {
		grid = new int[ROWS][COLS];
		// Five starting rows: rows 0, 2 and 4 hold 8 bubbles and rows 1 and 3 hold 7, 38 bubbles
		// in all.
		for (int r = 0; r < 5; r++)
			for (int c = 0; c < cols(r); c++)
				grid[r][c] = 1 + random.nextInt(COLORS);
		current = colorOnBoard();
		next = colorOnBoard();
		compressor = shots = idleTicks = 0;
		state = PLAYING;
		flying = hurry = false;
		invalidate();
	}

	static int cols(int r) {
		// Odd rows are shifted right by half a bubble and so hold one fewer.
		return r % 2 == 0 ? COLS : COLS - 1;
	}

	float cellX(int r, int c) {
		// For example, row 1, column 0 is at x = 16 + 0 + 16 = 32.
		return D / 2 + c * D + (r % 2) * D / 2;
	}

	float cellY(int r) {
		return top() + D / 2 + r * RH;
	}

	float top() {
		// Each compressor step lowers the whole board by one row pitch.
		return 8 + compressor * RH;
	}

	// a random colour among those still on the board, 0 when it is empty
	int colorOnBoard() {
		List<Integer> left = new ArrayList<Integer>();
		for (int[] row : grid)
			for (int v : row)
				if (v != 0 && !left.contains(v))
					left.add(v);
		// Drawing only from colours still present keeps the launcher offering colours that have
		// bubbles to match; 0 is returned for an empty board.
		return left.isEmpty() ? 0 : left.get(random.nextInt(left.size()));
	}

	void play(int sound) {
		soundManager.playSound(sound);
	}

	void tick() {
		if (state == PLAYING) {
			if (flying)
				move();
			else if (BubbleShootActivity.rushMe) {
				idleTicks++;
				// Equality, not >=, plays the warning once per countdown; fire resets both
				// idleTicks and hurry.
				if (idleTicks == HURRY_TICKS) {
					hurry = true;
					play(6);
				}
				if (idleTicks >= FIRE_TICKS)
					fire();
			}
		}
		invalidate();
	}

	void aim(float x, float y) {
		// y is clamped to at least D/2 above the launcher, so a touch at or below it still aims
		// upward and len is never zero.
		float ax = x - LAUNCH_X, ay = Math.min(y - LAUNCH_Y, -D / 2);
		float len = (float) Math.hypot(ax, ay);
		aimX = ax / len;
		aimY = ay / len;
	}

	void fire() {
		if (flying || state != PLAYING)
			return;
		flying = true;
		shotColor = current;
		current = next;
		next = colorOnBoard();
		shotX = LAUNCH_X;
		shotY = LAUNCH_Y;
		// Each tick covers SPEED units, split by move into four quarter steps of 4 units, well
		// under the contact distance.
		dx = aimX * SPEED / 4;
		dy = aimY * SPEED / 4;
		idleTicks = 0;
		hurry = false;
		play(2);
	}

	// one frame of flight, in four steps so that the shot can't pass through a bubble
	void move() {
		for (int step = 0; step < 4 && flying; step++) {
			shotX += dx;
			shotY += dy;
			if (shotX < D / 2 || shotX > W - D / 2) {
				// The overshoot past the wall is mirrored back. At shotX = 14, the shot is put at
				// 32 - 14 = 18.
				shotX = shotX < D / 2 ? D - shotX : 2 * (W - D / 2) - shotX;
				dx = -dx;
				play(4);
			}
			// Reaching the ceiling, or coming within 0.85 D of any bubble, ends the flight. The
			// loop condition then skips the remaining steps.
			if (shotY - D / 2 <= top() || touchesBubble())
				stick();
		}
	}

	boolean touchesBubble() {
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < cols(r); c++)
				if (grid[r][c] != 0 && Math.hypot(cellX(r, c) - shotX, cellY(r) - shotY) < D * 0.85)
					return true;
		return false;
	}

	// snaps the shot to the nearest free cell, then pops, drops and checks the end of the game
	void stick() {
		flying = false;
		// The shot lands in the nearest empty cell to where it stopped, searched over the whole
		// grid.
		int br = 0, bc = 0;
		double best = Double.MAX_VALUE;
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < cols(r); c++) {
				double d = Math.hypot(cellX(r, c) - shotX, cellY(r) - shotY);
				if (grid[r][c] == 0 && d < best) {
					best = d;
					br = r;
					bc = c;
				}
			}
		grid[br][bc] = shotColor;
		boolean[][] group = new boolean[ROWS][COLS];
		// The count includes the new bubble, so a shot needs two joined bubbles of its colour to
		// pop.
		if (fill(br, bc, shotColor, group) >= 3) {
			clear(group, true);
			boolean[][] hanging = new boolean[ROWS][COLS];
			// Marks everything reachable from row 0 through bubbles of any colour. fill returns 0
			// on empty cells, so an empty top cell starts nothing.
			for (int c = 0; c < COLS; c++)
				fill(0, c, -1, hanging);
			// Clearing the unmarked cells drops every bubble that no longer hangs from the top
			// row.
			clear(hanging, false);
			play(3);
			// Queued colours that have vanished from the board are redrawn from what remains.
			if (!hasColor(current))
				current = colorOnBoard();
			if (!hasColor(next))
				next = colorOnBoard();
		} else
			play(5);
		// The win is checked first, so the last pop can't also step the compressor or lose the
		// game.
		if (colorOnBoard() == 0) {
			state = WON;
			play(0);
			return;
		}
		// Every landed shot counts, popping or not; the 8th, 16th and so on lower the board one
		// row.
		if (++shots % SHOTS_PER_STEP == 0) {
			compressor++;
			play(7);
		}
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < cols(r); c++)
				if (grid[r][c] != 0 && cellY(r) > LOSE_Y) {
					state = LOST;
					play(1);
					return;
				}
	}

	boolean hasColor(int color) {
		for (int[] row : grid)
			for (int v : row)
				if (v == color)
					return true;
		return false;
	}

	// marks the bubbles joined to (r, c) of the colour, or of any colour when it is -1
	int fill(int r, int c, int color, boolean[][] mark) {
		// Out-of-range, already marked and empty cells add nothing, and neither do other colours
		// unless color is -1. This bounds the recursion and counts each bubble once.
		if (r < 0 || r >= ROWS || c < 0 || c >= cols(r) || mark[r][c] || grid[r][c] == 0
				|| (color != -1 && grid[r][c] != color))
			return 0;
		mark[r][c] = true;
		// Because odd rows sit half a cell right, a cell's neighbours above and below are columns
		// c - 1 + o and c + o. For even row 2, column 3 these are columns 2 and 3; for odd row 1,
		// column 3 they are columns 3 and 4.
		int o = r % 2;
		return 1 + fill(r, c - 1, color, mark) + fill(r, c + 1, color, mark)
				+ fill(r - 1, c - 1 + o, color, mark) + fill(r - 1, c + o, color, mark)
				+ fill(r + 1, c - 1 + o, color, mark) + fill(r + 1, c + o, color, mark);
	}

	// empties the marked cells, or the unmarked ones
	void clear(boolean[][] mark, boolean marked) {
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLS; c++)
				if (mark[r][c] == marked)
					grid[r][c] = 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (state != PLAYING) {
			if (action == MotionEvent.ACTION_UP)//on lift, so that this touch fires nothing
				newGame();
			return true;
		}
		// Touch positions arrive in view pixels and are divided back into board units.
		aim(event.getX() / sx, event.getY() / sy);
		// Every event re-aims. With pointToShoot the press fires at once; otherwise the lift
		// fires, so a drag can adjust the aim first.
		if (BubbleShootActivity.pointToShoot ? action == MotionEvent.ACTION_DOWN
				: action == MotionEvent.ACTION_UP)
			fire();
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The two axes scale separately, so bitmaps stretch to the view's aspect.
		sx = w / W;
		sy = h / H;
		for (BmpWrap b : bubbles)
			load(b, D, D);
		load(background, W, H);
		load(compressorHead, W, 8);
		load(compressorBody, W, 8);
		load(launcher, 48, 48);
		load(hurryPanel, 128, 48);
		load(winPanel, 192, 96);
		load(losePanel, 192, 96);
	}

	private void load(BmpWrap b, float w, float h) {
		Bitmap src = BitmapFactory.decodeResource(getResources(), b.id);
		// Each bitmap is rescaled to its board size in pixels, at least 1, so createScaledBitmap
		// always gets positive sizes.
		b.bmp = Bitmap.createScaledBitmap(src, Math.max(1, (int) (w * sx)), Math.max(1, (int) (h * sy)), true);
	}

	private void draw(Canvas canvas, BmpWrap b, float x, float y) {
		if (b.bmp != null)
			canvas.drawBitmap(b.bmp, x * sx - b.bmp.getWidth() / 2, y * sy - b.bmp.getHeight() / 2, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		draw(canvas, background, W / 2, H / 2);
		if (compressorBody.bmp != null) {
			// The body runs from the view's top to the head and grows one row pitch per compressor
			// step; at compressor 0 it has zero height.
			bodyRect.set(0, 0, W * sx, (top() - 8) * sy);
			canvas.drawBitmap(compressorBody.bmp, null, bodyRect, null);
		}
		draw(canvas, compressorHead, W / 2, top() - 4);
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < cols(r); c++)
				if (grid[r][c] != 0)
					draw(canvas, bubbles[grid[r][c] - 1], cellX(r, c), cellY(r));
		draw(canvas, launcher, LAUNCH_X, LAUNCH_Y);
		// The aim line is 40 board units long along the unit aim vector.
		canvas.drawLine(LAUNCH_X * sx, LAUNCH_Y * sy, (LAUNCH_X + aimX * 40) * sx, (LAUNCH_Y + aimY * 40) * sy, paint);
		if (state != PLAYING) {
			draw(canvas, state == WON ? winPanel : losePanel, W / 2, H / 2);
			return;
		}
		// Colours 1 to 8 index bubbles 0 to 7. The next bubble sits to the right of the launcher.
		draw(canvas, bubbles[current - 1], LAUNCH_X, LAUNCH_Y);
		draw(canvas, bubbles[next - 1], LAUNCH_X + 48, LAUNCH_Y + 8);
		if (flying)
			draw(canvas, bubbles[shotColor - 1], shotX, shotY);
		if (hurry)
			draw(canvas, hurryPanel, W / 2, H / 2);
	}
}
