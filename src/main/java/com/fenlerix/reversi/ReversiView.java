package com.fenlerix.reversi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.reversi.model.CellStatus;
import com.fenlerix.util.Utils;

/**
 * The Reversi board of ActivityGame: draws the 8x8 board, plays the standard rules between the two
 * players of Pref (a person tapping, the computer, or the two sides of an online game) and keeps
 * the whole game as a String for Pref.setState.
 */
public class ReversiView extends View {

	private static final String TAG = ReversiView.class.getName();

	// Player kinds, the ids of Pref (index id+1 of kind_players)
	private static final int KIND_ME_ONLINE = -1;
	private static final int KIND_PERSON = 0;
	private static final int KIND_OPPONENT = 9;

	// Wait between two looks at MainApp.getNewPos() while the online opponent moves
	private static final int POLL_MS = 300;
	// The computer's pause before it moves, so its stone can be told from the one before
	private static final int THINK_MS = 300;

	private static final int[] DR = { -1, -1, -1, 0, 0, 1, 1, 1 };
	private static final int[] DC = { -1, 0, 1, -1, 1, -1, 0, 1 };

	// Worth of each cell to its owner: corners high, cells next to a corner low.
	private static final int[] WEIGHT = {
		120, -20, 20,  5,  5, 20, -20, 120,
		-20, -40, -5, -5, -5, -5, -40, -20,
		 20,  -5, 15,  3,  3, 15,  -5,  20,
		  5,  -5,  3,  3,  3,  3,  -5,   5,
		  5,  -5,  3,  3,  3,  3,  -5,   5,
		 20,  -5, 15,  3,  3, 15,  -5,  20,
		-20, -40, -5, -5, -5, -5, -40, -20,
		120, -20, 20,  5,  5, 20, -20, 120 };
	// Cells by falling weight: the search tries good moves first and cuts more.
	private static final int[] ORDER = new int[64];
	static {
		Integer[] idx = new Integer[64];
		for (int i = 0; i < 64; i++) idx[i] = i;
		java.util.Arrays.sort(idx, new java.util.Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return WEIGHT[b] - WEIGHT[a];
			}});
		for (int i = 0; i < 64; i++) ORDER[i] = idx[i];
	}

	ActivityGame mActivity;
	MainApp mApp;
	final Handler mHandler = new Handler(Looper.getMainLooper());

	// The game: cell row*8+col, the side to move, and whether it is over
	CellStatus[] mBoard = new CellStatus[64];
	CellStatus mTurn = CellStatus.Black;
	boolean mGameOver = false;
	int mKind1 = KIND_PERSON, mKind2 = KIND_PERSON;
	boolean mHint = true;

	// Raised by every move, new game and pause: a computer move worked out before it is dropped.
	volatile int mSerial = 0;

	// Board geometry in pixels, set from the view size
	int mCell, mLeft, mTop;
	final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Thrown by the search when its game has moved on. */
	private static class Abort extends RuntimeException {
		Abort() { super(null, null, false, false); }
	}

	// Looks for the online opponent's move until it comes
	final Runnable mPollNewPos = new Runnable() {
		@Override
		public void run() {
			Point p = mApp.getNewPos();
			if (p != null) {
				mApp.setNewPos(null);
				// x is the column, y the row
				int r = p.y, c = p.x;
				String why = whyIllegal(r, c);
				if (why == null) {
					play(r * 8 + c);
					nextTurn(true);
					return;
				}
				Utils.Logs.i(TAG, "Illegal move of the opponent: " + why);
				mApp.mGameBroker.requestRePosition(why, r, c);
			}
			mHandler.postDelayed(this, POLL_MS);
		}
	};

	// The flip sound, a little after the stone's; a game over drops it so the win sound is heard last
	final Runnable mFlipSound = new Runnable() {
		@Override
		public void run() {
			mApp.playSound(MainApp.SOUND_FLIP);
		}
	};

	public ReversiView(ActivityGame activity) {
		super(activity);
		mActivity = activity;
		mApp = (MainApp) activity.getApplication();
		newBoard();
	}

	/**
	 * Reads the players and hints from Pref and carries on the game; a new game (isNew) starts from
	 * the four centre stones and hides the last winner.
	 */
	public void init(boolean isNew) {
		stopWaits();
		readPlayers();
		mHint = Pref.isHintOn(mActivity);
		if (isNew) {
			newBoard();
			mActivity.hideWinner("");
		}
		mGameOver = false;
		invalidate();
		nextTurn(false);
	}

	/**
	 * The whole game: 64 cells row by row ('.', 'B', 'W'), then the side to move ('B' or 'W').
	 */
	public String getState() {
		StringBuilder sb = new StringBuilder(65);
		for (CellStatus s : mBoard) sb.append(toChar(s));
		sb.append(toChar(mTurn));
		return sb.toString();
	}

	/**
	 * Goes on with the game of getState; null or an unreadable state starts a new game.
	 */
	public void resume(String state) {
		CellStatus[] board = new CellStatus[64];
		CellStatus turn = null;
		if (state != null && state.length() == 65) {
			for (int i = 0; i < 64 && board != null; i++) {
				board[i] = fromChar(state.charAt(i));
				if (board[i] == null) board = null;
			}
			turn = fromChar(state.charAt(64));
		}
		if (board == null || turn == null || turn == CellStatus.Empty) {
			init(true);
			return;
		}
		mBoard = board;
		mTurn = turn;
		init(false);
	}

	/** Stops the computer and the wait for the online opponent. */
	public void pause() {
		stopWaits();
	}

	public boolean isGameOn() {
		return !mGameOver;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCell = Math.min(w, h) * 95 / 100 / 8;
		mLeft = (w - mCell * 8) / 2;
		mTop = (h - mCell * 8) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = mCell * 8;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
		canvas.drawRect(mLeft, mTop, mLeft + size, mTop + size, mPaint);
		mPaint.setColor(Color.rgb(0x10, 0x30, 0x10));
		mPaint.setStrokeWidth(2);
		for (int i = 0; i <= 8; i++) {
			canvas.drawLine(mLeft + i * mCell, mTop, mLeft + i * mCell, mTop + size, mPaint);
			canvas.drawLine(mLeft, mTop + i * mCell, mLeft + size, mTop + i * mCell, mPaint);
		}
		boolean hint = mHint && !mGameOver;
		for (int i = 0; i < 64; i++) {
			float cx = mLeft + (i % 8) * mCell + mCell / 2f;
			float cy = mTop + (i / 8) * mCell + mCell / 2f;
			if (mBoard[i] != CellStatus.Empty) {
				mPaint.setColor(mBoard[i] == CellStatus.Black ? Color.BLACK : Color.WHITE);
				canvas.drawCircle(cx, cy, mCell * 0.42f, mPaint);
			} else if (hint && flip(mBoard, i, mTurn, false) > 0) {
				mPaint.setColor(mTurn == CellStatus.Black ? 0x80000000 : 0x90FFFFFF);
				canvas.drawCircle(cx, cy, mCell * 0.15f, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
		if (mCell == 0 || event.getX() < mLeft || event.getY() < mTop) return true;
		int c = ((int) event.getX() - mLeft) / mCell;
		int r = ((int) event.getY() - mTop) / mCell;
		if (r > 7 || c > 7 || mGameOver) return true;

		int kind = kindOf(mTurn);
		if (kind == KIND_OPPONENT) {
			mActivity.showNotification(getResources().getString(R.string.turn_wait));
			return true;
		}
		// A computer's turn: the tap is not for it
		if (kind != KIND_PERSON && kind != KIND_ME_ONLINE) return true;

		String why = whyIllegal(r, c);
		if (why != null) {
			mActivity.showNotification(why);
			return true;
		}
		play(r * 8 + c);
		if (kind == KIND_ME_ONLINE && isOnline()) {
			mApp.mGameBroker.answerNewPosition(r, c);
			mApp.mGameBroker.requestNewPosition();
		}
		nextTurn(true);
		return true;
	}

	// ==============================================================
	// Game flow
	// ==============================================================

	private void newBoard() {
		for (int i = 0; i < 64; i++) mBoard[i] = CellStatus.Empty;
		mBoard[27] = mBoard[36] = CellStatus.White;
		mBoard[28] = mBoard[35] = CellStatus.Black;
		mTurn = CellStatus.Black;
	}

	private void readPlayers() {
		try {
			mKind1 = Integer.parseInt(Pref.getPlayer1(mActivity));
			mKind2 = Integer.parseInt(Pref.getPlayer2(mActivity));
		} catch (NumberFormatException e) {
			mKind1 = Integer.MIN_VALUE;
		}
		if (mKind1 < KIND_ME_ONLINE || mKind1 > KIND_OPPONENT || mKind2 < KIND_ME_ONLINE || mKind2 > KIND_OPPONENT) {
			// Unknown player: back to the defaults
			Pref.setDefaultPlayer(mActivity);
			mKind1 = Integer.parseInt(Pref.getPlayer1(mActivity));
			mKind2 = Integer.parseInt(Pref.getPlayer2(mActivity));
		}
	}

	private void stopWaits() {
		mSerial++;
		mHandler.removeCallbacks(mPollNewPos);
	}

	private boolean isOnline() {
		return mActivity.isOnlineGameEnabled() && mApp.isOnlineGameOn;
	}

	private int kindOf(CellStatus side) {
		return side == CellStatus.Black ? mKind1 : mKind2;
	}

	private String nameOf(CellStatus side) {
		String name = side == CellStatus.Black ? Pref.getPlayer1Name(mActivity) : Pref.getPlayer2Name(mActivity);
		String colour = getResources().getString(side == CellStatus.Black ? R.string.reversi_black : R.string.reversi_white);
		return getResources().getString(R.string.reversi_player, name, colour);
	}

	/** Why the side to move may not play at (r, c), or null when it may. */
	private String whyIllegal(int r, int c) {
		if (r < 0 || r > 7 || c < 0 || c > 7)
			return getResources().getString(R.string.reversi_off_board);
		if (mBoard[r * 8 + c] != CellStatus.Empty)
			return getResources().getString(R.string.reversi_taken);
		if (flip(mBoard, r * 8 + c, mTurn, false) == 0)
			return getResources().getString(R.string.reversi_no_flip);
		return null;
	}

	/** The side to move puts its stone at pos, which is legal; the turn passes. */
	private void play(int pos) {
		CellStatus me = mTurn;
		int n = flip(mBoard, pos, me, true);
		mSerial++;
		mActivity.addHistory(me, pos / 8, pos % 8);
		mApp.playSound(MainApp.SOUND_PUT);
		if (n > 0) mHandler.postDelayed(mFlipSound, 150);
		mActivity.resetMoveTimer();
		mTurn = other(me);
		invalidate();
	}

	/**
	 * The side to move passes when it has no move, the game ends when neither has; then the
	 * computer or the online opponent is set going when it is theirs. A game over is announced
	 * (sound, peer told) only when a move ended it.
	 */
	private void nextTurn(boolean announce) {
		if (!hasMove(mBoard, mTurn)) {
			if (!hasMove(mBoard, other(mTurn))) {
				gameOver(announce);
				return;
			}
			mActivity.showNotification(getResources().getString(R.string.reversi_pass, nameOf(mTurn)));
			if (kindOf(mTurn) == KIND_ME_ONLINE && isOnline())
				mApp.mGameBroker.notifyPass();
			mTurn = other(mTurn);
			invalidate();
		}
		int kind = kindOf(mTurn);
		if (kind == KIND_OPPONENT) {
			if (isOnline()) mHandler.post(mPollNewPos);
		} else if (kind != KIND_PERSON && kind != KIND_ME_ONLINE) {
			startComputer(kind);
		}
	}

	private void gameOver(boolean announce) {
		mGameOver = true;
		int black = 0, white = 0;
		for (CellStatus s : mBoard) {
			if (s == CellStatus.Black) black++;
			else if (s == CellStatus.White) white++;
		}
		String msg;
		if (black == white)
			msg = getResources().getString(R.string.reversi_draw, black, white);
		else
			msg = getResources().getString(R.string.reversi_winner,
					nameOf(black > white ? CellStatus.Black : CellStatus.White), black, white);
		invalidate();
		mActivity.showWinner(msg);
		if (announce) {
			mHandler.removeCallbacks(mFlipSound);
			mActivity.alarmGameOver();
			if (isOnline())
				mApp.mGameBroker.notifyGameOver(black > white, Math.max(black, white));
		}
	}

	/** The computer of the given level works out its move on its own thread and plays it here. */
	private void startComputer(final int level) {
		final int serial = mSerial;
		final CellStatus[] board = mBoard.clone();
		final CellStatus me = mTurn;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int pos;
				try {
					Thread.sleep(THINK_MS);
					pos = bestMove(board, me, level, serial);
				} catch (Abort e) {
					return;
				} catch (InterruptedException e) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (serial != mSerial || pos < 0) return;
						play(pos);
						nextTurn(true);
					}});
			}}, "ReversiComputer").start();
	}

	// ==============================================================
	// Rules and the computer's search
	// ==============================================================

	private static CellStatus other(CellStatus s) {
		return s == CellStatus.Black ? CellStatus.White : CellStatus.Black;
	}

	private static char toChar(CellStatus s) {
		return s == CellStatus.Black ? 'B' : (s == CellStatus.White ? 'W' : '.');
	}

	private static CellStatus fromChar(char ch) {
		switch (ch) {
		case 'B': return CellStatus.Black;
		case 'W': return CellStatus.White;
		case '.': return CellStatus.Empty;
		default: return null;
		}
	}

	/**
	 * The opponent stones that a stone of me at pos flanks, in all 8 directions; with apply the
	 * stone is put and they are turned (when there is any).
	 */
	private static int flip(CellStatus[] b, int pos, CellStatus me, boolean apply) {
		if (b[pos] != CellStatus.Empty) return 0;
		CellStatus you = other(me);
		int r0 = pos / 8, c0 = pos % 8, total = 0;
		for (int d = 0; d < 8; d++) {
			int r = r0 + DR[d], c = c0 + DC[d], n = 0;
			while (r >= 0 && r < 8 && c >= 0 && c < 8 && b[r * 8 + c] == you) {
				r += DR[d];
				c += DC[d];
				n++;
			}
			if (n > 0 && r >= 0 && r < 8 && c >= 0 && c < 8 && b[r * 8 + c] == me) {
				total += n;
				if (apply) {
					for (int k = 1; k <= n; k++) b[(r0 + DR[d] * k) * 8 + c0 + DC[d] * k] = me;
				}
			}
		}
		if (apply && total > 0) b[pos] = me;
		return total;
	}

	private static boolean hasMove(CellStatus[] b, CellStatus me) {
		for (int i = 0; i < 64; i++) {
			if (flip(b, i, me, false) > 0) return true;
		}
		return false;
	}

	/** The computer's move: a search as deep as its level over the cells' worth. */
	private int bestMove(CellStatus[] b, CellStatus me, int level, int serial) {
		int best = -1, alpha = -Integer.MAX_VALUE;
		for (int i : ORDER) {
			if (flip(b, i, me, false) == 0) continue;
			CellStatus[] n = b.clone();
			flip(n, i, me, true);
			int v = -search(n, other(me), level - 1, -Integer.MAX_VALUE, -alpha, false, serial);
			if (best < 0 || v > alpha) {
				alpha = v;
				best = i;
			}
		}
		return best;
	}

	/** Negamax with alpha-beta: the worth of b to me, looking depth moves ahead. */
	private int search(CellStatus[] b, CellStatus me, int depth, int alpha, int beta, boolean passed, int serial) {
		if (serial != mSerial) throw new Abort();
		if (depth <= 0) return evaluate(b, me);
		boolean moved = false;
		for (int i : ORDER) {
			if (flip(b, i, me, false) == 0) continue;
			moved = true;
			CellStatus[] n = b.clone();
			flip(n, i, me, true);
			int v = -search(n, other(me), depth - 1, -beta, -alpha, false, serial);
			if (v > alpha) {
				alpha = v;
				if (alpha >= beta) break;
			}
		}
		if (moved) return alpha;
		if (passed) {
			// Neither side can move: the stones decide
			int diff = 0;
			for (CellStatus s : b) {
				if (s == me) diff++;
				else if (s != CellStatus.Empty) diff--;
			}
			return diff * 1000;
		}
		return -search(b, other(me), depth, -beta, -alpha, true, serial);
	}

	private static int evaluate(CellStatus[] b, CellStatus me) {
		int v = 0;
		for (int i = 0; i < 64; i++) {
			if (b[i] == me) v += WEIGHT[i];
			else if (b[i] != CellStatus.Empty) v -= WEIGHT[i];
		}
		return v;
	}
}
