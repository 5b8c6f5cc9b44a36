/*
 * An on-screen piano of eleven white and seven black keys that plays a preloaded sound for each
 * key a finger presses or slides onto. onCreate loads one MediaPlayer per key, builds each key's
 * touch region from the display size in makeRe, and sends touches on the image view to onTouch,
 * which starts and pauses players and records which key each pointer holds in aPoi. While the
 * activity is resumed, a timer polls every player each 100 ms and, when any playing state changes,
 * redraws the keyboard through drawK and posts the bitmap to the UI thread. Regions, players and
 * drawables share one index order: white keys first, then black.
 */
package prisatro.pianohsu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnTouchListener {

	/**
	 * Indices 0..10 are white keys and 11..17 black keys in rg and mp.
	 */
	private static final int Wnum=11;
	private static final int Bnum=7;
	private static final int keyNum=Wnum+Bnum;
	private Region rg[] = new Region[keyNum];
	private MediaPlayer mp[] = new MediaPlayer[keyNum];
	/**
	 * Indexed by pointer id, not key; holds the key that pointer is sounding, or -1.
	 */
	private int aPoi[] = new int[keyNum];
	private Drawable d_white;
	private Drawable d_black;
	private Drawable d_white_press;
	private Drawable d_black_press;
	private int cw; // Canvas width
	private int ch; // Canvas height
	private ImageView iv;
	private Timer tim;
	/**
	 * Null until the first timer tick, so that tick always differs and draws the keyboard.
	 */
	private boolean lastNotes[];
	private Bitmap bmap_k;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// ボタンのドローアブル取得
		Resources resou = getResources();
		d_white = resou.getDrawable(R.drawable.white);
		d_black = resou.getDrawable(R.drawable.black);
		d_white_press = resou.getDrawable(R.drawable.white_pressed);
		d_black_press = resou.getDrawable(R.drawable.black_pressed);

		// Entries fill mp in array order, so the first Wnum sounds belong to white keys.
		TypedArray notes = getResources().obtainTypedArray(R.array.ry);
		for (int i = 0; i < notes.length(); i++) {
			int k = notes.getResourceId(i, -1);
			if (k != -1) {
				mp[i] = MediaPlayer.create(this, k);
			}else{
				mp[i] = null;
			}
		}
		notes.recycle();

		Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
		cw=disp.getWidth();
		ch=disp.getHeight();
		// Must follow cw and ch, which size every region.
		makeRe(); // 領域設定

		for(int i=0; i<keyNum; i++){
			aPoi[i] = -1;
		}

		iv = findViewById(R.id.imageView1);
		iv.setOnTouchListener(this);
		
		//AD
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	
	}

	/**
	 * 音を鳴らす．最初から
	 * 
	 * @param mp
	 *            音声を扱うオブジェクト
	 */
	private void playNo(MediaPlayer mp) {
		// Rewinding first makes a key paused by stopNo sound from its start again.
		mp.seekTo(0);
		mp.start();
	}

	/**
	 * 音を停止する
	 * 
	 * @param mp
	 *            音声を扱うオブジェクト
	 */
	private void stopNo(MediaPlayer mp) {
		// Pausing keeps the player prepared, so playNo can restart it at once.
		mp.pause(); // 一時停止
	}

	/**
	 * White keys are drawn first so the black keys paint over them.
	 */
	private Bitmap drawK() {
		Bitmap bmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		// 白鍵描画
		for (int i = 0; i < Wnum; i++) {
			if (mp[i].isPlaying()) {
				d_white_press.setBounds(rg[i].getBounds());
				d_white_press.draw(canvas);
			} else {
				d_white.setBounds(rg[i].getBounds());
				d_white.draw(canvas);
			}
		}

		// 黒鍵描画
		for (int i = Wnum; i < keyNum; i++) {
			if (mp[i].isPlaying()) {
				d_black_press.setBounds(rg[i].getBounds());
				d_black_press.draw(canvas);
			} else {
				d_black.setBounds(rg[i].getBounds());
				d_black.draw(canvas);
			}
		}
		return bmp;
	}

	private void makeRe() {
		// Example: cw=1100, ch=600 gives aw=100, ah=480, bw=60, bh=300.
		int aw = cw / Wnum; // 白鍵一個当たりの幅
		int ah = (int) (ch * 0.8); // 一般的な白鍵の長さの比率
		int bw = (int) (aw * 0.6); // 黒鍵の幅
		int bh = (int) (ch * 0.5); // 一般的な黒鍵の長さの比率

		// ブロックのpathの設定
		Path[] path = { new Path(), new Path(), new Path(), new Path() };
		// path[0]:0~白鍵1つ長さ，0~白鍵1つ長さ-黒鍵1つ長さ 矩形
		{
			// Shape 0 starts at the origin and is cut at its right top corner by half a black key
			// (x 70..100, y 0..300 in the example).
			path[0].lineTo(0f, ah);
			path[0].lineTo(aw, ah);
			path[0].lineTo(aw, bh);
			path[0].lineTo(aw - bw / 2, bh);
			path[0].lineTo(aw - bw / 2, 0f);
			path[0].close();
		}
		// path[1]:0~白鍵1つ長さ，黒鍵1つ長さ~白鍵1つ長さ-黒鍵1つ長さ 矩形
		{
			// Shape 1 is cut at both top corners; shape 2 only at the left.
			path[1].moveTo(bw / 2, 0f);
			path[1].lineTo(bw / 2, bh);
			path[1].lineTo(0f, bh);
			path[1].lineTo(0f, ah);
			path[1].lineTo(aw, ah);
			path[1].lineTo(aw, bh);
			path[1].lineTo(aw - bw / 2, bh);
			path[1].lineTo(aw - bw / 2, 0f);
			path[1].close();
		}
		// path[2]:0~白鍵1つ長さ，黒鍵1つ長さ~白鍵1つ長さ
		{
			path[2].moveTo(bw / 2, 0f);
			path[2].lineTo(bw / 2, bh);
			path[2].lineTo(0f, bh);
			path[2].lineTo(0f, ah);
			path[2].lineTo(aw, ah);
			path[2].lineTo(aw, 0f);
			path[2].close();
		}
		// path[3]:0~白鍵1つ長さ-黒鍵1つ長さ，0~黒鍵1つ長さ 矩形
		path[3].addRect(0f, 0f, bw, bh, Path.Direction.CCW);

		// Clip for setPath: the whole canvas.
		Region re = new Region(0, 0, cw, ch);

		// 各々の鍵盤におけるデータ
		int[] kt = { 0, 1, 2, 0, 1, 1, 2, 0, 1, 2, 0, // 白鍵
				3,3, -1,3, 3,3, -1,3, 3 // 黒鍵 (-1は黒鍵なし)
		};

		// 白鍵領域設定
		for (int i = 0; i < Wnum; i++) {
			// kt picks the shape whose cuts match the black keys beside white key i, so white and
			// black regions don't overlap; each copy shifts right by aw*i.
			rg[i] = new Region();
			Path pathtmp = new Path();
			pathtmp.addPath(path[kt[i]], aw * i, 0);
			rg[i].setPath(pathtmp, re);
		}

		// 黒鍵領域設定
		for (int i = Wnum, j = Wnum; i < kt.length; i++) {
			// Slot i sits on the border of white keys i-Wnum and i-Wnum+1, so its rectangle is
			// centred there: slot 11 starts at 100-30=70. Slots of -1 mark gaps without a black
			// key, and j advances only for real keys.
			if (kt[i] != -1) {
				rg[j] = new Region();
				Path patht = new Path();
				patht.addPath(path[kt[i]], aw * (i - Wnum + 1) - bw / 2, 0);
				rg[j].setPath(patht, re);
				j++;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int poInd = event.getActionIndex(); // ポインタのインデックスを取得する
		// A move carries every pointer but reports index 0: each further pointer is handled as its own move.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && poInd + 1 < event.getPointerCount()) {
			MotionEvent next = MotionEvent.obtain(event);
			next.setAction(MotionEvent.ACTION_MOVE | (poInd + 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			onTouch(v, next);
			// The copy is recycled after the recursive call has handled it.
			next.recycle();
		}
		int id = event.getPointerId(poInd); // the finger's id: its index shifts when another finger lifts
		float x = event.getX(poInd);
		float y = event.getY(poInd); // タッチ位置取得
		for (int j = 0; j < keyNum; j++) {
			if (rg[j].contains((int) x, (int) y)) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					playNo(mp[j]); // 音を鳴らす
					aPoi[id] = j;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					stopNo(mp[j]); // 音を止める
					aPoi[id] = -1;
					break;
				case MotionEvent.ACTION_MOVE:
					// Only moving onto another key restarts a sound, so a finger held still keeps
					// its note playing.
					if (aPoi[id] != j) { // 前と違う鍵盤
						if (aPoi[id] != -1) {
							stopNo(mp[aPoi[id]]); // 前に居たところの音を止める
						}
						playNo(mp[j]); // 現在のところの音を鳴らす
						aPoi[id] = j;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				}
			}
		}
		// A finger lifted off every key still stops the note it held.
		int act = event.getActionMasked();
		// A lift on a key was already reset in the switch, so this pauses only notes of fingers
		// lifted outside every key.
		if ((act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP) && aPoi[id] != -1) {
			stopNo(mp[aPoi[id]]);
			aPoi[id] = -1;
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//アクセスする周期
		final long period = 100;
		// A fresh Timer each time, since onPause cancels the old one and a cancelled Timer cannot
		// be scheduled again.
		tim = new Timer();
	    tim.schedule(new TimerTask() {
	    	@Override
	    	public void run() {
	    		//現在の音の状態を取得
	    		boolean[] playNote = new boolean[keyNum];
	    		// Runs on the timer thread; only setImageBitmap is posted to the UI thread, as
	    		// views must be changed there.
	    		for(int i=0; i<playNote.length; i++){
        			playNote[i]=mp[i].isPlaying();
        		}	    		
	    		//音の状態が成分変化があった場合
	    		if (!Arrays.equals( playNote, lastNotes)){
	    			//再描画
	    			bmap_k = drawK();
	    			//runOnUiThreadでUIスレッドで処理するようにする。
	    			MainActivity.this.runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					// UIスレッドのImageViewにセット
	    					iv.setImageBitmap(bmap_k);
	    				}
	    			});
	    		}
	    		// Saved for comparison on the next tick.
	    		lastNotes = playNote;
	    	}
	    	}, 0, period );
	  }
	
	@Override
	protected void onPause() {
		super.onPause();
		//タイマー解除
		tim.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 音声の解放
		for (MediaPlayer m : mp) {
			// Frees each player's resources once the activity ends.
			m.release();
		}
	}

}
