/*
 * Draws an animated full-screen splash: pulsing rings, a rotating arc, a breathing logo and a
 * label with cycling dots, all timed from construction. It redraws every frame until finish()
 * fades it out, removes it from its parent and releases the logo bitmap.
 */
package hu.lx7.bpctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

public class BootSplashView extends View {
    private static final int BG=0xFF080B10;
    private static final int ACCENT=0xFF63F59A;
    private final Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG),ring=new Paint(Paint.ANTI_ALIAS_FLAG),text=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect=new RectF();
    private Bitmap logo;
    private final long startedAt=SystemClock.uptimeMillis();
    private boolean finishing;
    private final float dp=getResources().getDisplayMetrics().density;
    /**
     * Clickable so touches don't pass to views beneath. The round launcher icon is tried first,
     * then the square one; if both fail, onDraw paints a plain accent circle instead.
     */
    public BootSplashView(Context c){super(c);setClickable(true);ring.setStyle(Paint.Style.STROKE);text.setTextAlign(Paint.Align.CENTER);text.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
        try{logo=BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher_round);}catch(Exception ignored){logo=null;}
        if(logo==null)try{logo=BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);}catch(Exception ignored){logo=null;}
    }
    public long shownMillis(){return SystemClock.uptimeMillis()-startedAt;}
    @Override protected void onDraw(Canvas c){super.onDraw(c);int w=getWidth(),h=getHeight();c.drawColor(BG);float cx=w/2f,cy=h*0.44f,e=(SystemClock.uptimeMillis()-startedAt)/1000f;
        // Three rings are offset by a third of a cycle, and each cycle lasts 1.25 s. At e = 0.5 s
        // the first ring has phase 0.4: radius 100 dp, stroke 2.5 dp, alpha 120.
        for(int i=0;i<3;i++){float phase=((e*0.8f)+i/3f)%1f;float r=(52+phase*120)*dp;ring.setStrokeWidth((3.5f-phase*2.5f)*dp);ring.setColor((Math.round(200*(1-phase))<<24)|0x63F59A);c.drawCircle(cx,cy,r,ring);}
        // The 70° arc turns 240° per second, a full turn every 1.5 s.
        ring.setStrokeWidth(3*dp);ring.setColor(0xCC63F59A);rect.set(cx-64*dp,cy-64*dp,cx+64*dp,cy+64*dp);c.drawArc(rect,(e*240)%360,70,false,ring);
        // The logo size swings ±3.5% around 84 dp.
        float scale=1f+(float)Math.sin(e*4f)*0.035f,ls=84*dp*scale;if(logo!=null){rect.set(cx-ls/2,cy-ls/2,cx+ls/2,cy+ls/2);c.drawBitmap(logo,null,rect,fill);}else{fill.setColor(ACCENT);c.drawCircle(cx,cy,ls/2,fill);}
        text.setColor(0xFFF5F7FA);text.setTextSize(22*dp);text.setLetterSpacing(.25f);c.drawText("BPCTRL",cx,cy+118*dp,text);
        // The dot count steps three times per second through 0–3: at e = 1.2 s, (int)3.6 % 4 gives
        // 3 dots.
        text.setTextSize(11*dp);text.setLetterSpacing(.18f);text.setColor(0xFF8292A8);int dots=(int)(e*3)%4;StringBuilder sb=new StringBuilder("KAPCSOLÓDÁS A VÁROSHOZ");for(int i=0;i<dots;i++)sb.append('.');c.drawText(sb.toString(),cx,cy+142*dp,text);
        // The redraw loop ends once finish() has set the flag.
        if(!finishing)postInvalidateOnAnimation();}
    /**
     * Repeated calls are ignored. After the 380 ms fade, logo is nulled before the bitmap is
     * recycled, so any later onDraw takes the circle branch instead of drawing a recycled bitmap.
     */
    public void finish(){if(finishing)return;finishing=true;animate().alpha(0f).setDuration(380).withEndAction(()->{setVisibility(GONE);if(getParent() instanceof ViewGroup)((ViewGroup)getParent()).removeView(this);Bitmap b=logo;logo=null;if(b!=null&&!b.isRecycled())b.recycle();}).start();}
}
