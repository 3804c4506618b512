/*
 * Draws short-lived visual effects on a layer stacked over the page, without ever taking touches.
 * Each public method builds a Painter closure, often with its random pieces drawn up front, and
 * hands it to add with a start time and a duration. onDraw turns the time elapsed into progress t
 * from 0 to 1 for every effect and calls its painter with a freshly reset Paint. It drops an
 * effect once t reaches 1 and keeps requesting animation frames until the list is empty. All
 * effects share one Paint, one Random and the density factor dp, which turns dp sizes into pixels.
 */
package hu.lx7.bpctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Transparent layer over the page that draws FX animations. Each effect runs over its own time
 * and is then dropped; frames are requested only while one is live, and touches pass through.
 */
public class FxOverlayView extends View {
    /** Draws one effect at progress t, 0..1. */
    private interface Painter{void draw(Canvas c,Paint p,float t);}
    /**
     * The start time already includes the delay, so onDraw sees a negative t until the delay has
     * passed.
     */
    private static final class Fx{final long start,ms;final Painter painter;Fx(long start,long ms,Painter painter){this.start=start;this.ms=ms;this.painter=painter;}}
    /**
     * Effects in the order they were added, which is also the order they are drawn, so later ones
     * paint over earlier ones.
     */
    private final List<Fx> live=new ArrayList<>();
    private final Paint paint=new Paint();
    private final Random rnd=new Random();
    private final float dp=getResources().getDisplayMetrics().density;
    private static final int[] GOLD={0xFFFFD166,0xFFFFC83D};
    /**
     * Turning off clicks and focus, together with onTouchEvent returning false, lets every touch
     * fall through to the WebView below.
     */
    public FxOverlayView(Context c){super(c);setClickable(false);setFocusable(false);}
    @Override public boolean onTouchEvent(MotionEvent e){return false;}
    /**
     * The duration is raised to at least 1 ms so onDraw never divides by zero. Requesting a frame
     * here restarts the frame loop, which stops once the list has run empty.
     */
    private void add(long delayMs,long ms,Painter p){live.add(new Fx(SystemClock.uptimeMillis()+delayMs,Math.max(1,ms),p));postInvalidateOnAnimation();}
    /** Effects still waiting for their delay are kept but not drawn. */
    @Override protected void onDraw(Canvas c){
        // One timestamp per frame, so every effect in the frame is drawn at the same moment.
        long now=SystemClock.uptimeMillis();
        // The paint is reset before each painter so style, stroke or shader left by the previous
        // effect doesn't leak into the next one. Example: start 1000, ms 500, now 1250 gives t
        // 0.5; at now 1500 t is 1 and the effect is removed.
        for(Iterator<Fx> it=live.iterator();it.hasNext();){Fx f=it.next();float t=(now-f.start)/(float)f.ms;if(t>=1f){it.remove();continue;}if(t<0f)continue;paint.reset();paint.setAntiAlias(true);f.painter.draw(c,paint,t);}
        // Frames are asked for only while something is live or waiting, so an idle overlay costs
        // no redraws.
        if(!live.isEmpty())postInvalidateOnAnimation();
    }
    /**
     * Clamps a to 0..1 and writes it into the top byte over the colour's RGB. Example: a 0.5 gives
     * round(127.5) = 128 as the alpha byte; a 1.3 is treated as 1.
     */
    private static int alpha(int color,float a){return (Math.round(Math.max(0f,Math.min(1f,a))*255)<<24)|(color&0xFFFFFF);}
    /** 0..1..0, pulses times over the effect. */
    private static float pulse(float t,int pulses){return (float)Math.abs(Math.sin(t*Math.PI*Math.max(1,pulses)));}
    /** Pieces thrown out from the centre that fall under gravity and fade. */
    private void burst(float cx,float cy,int count,long ms,float speed,int[] colors,boolean squares){
        // Each piece gets a random angle and a speed of 0.4 to 1.4 times the given speed in dp.
        // The y velocity is shifted up by half the speed so pieces first rise before gravity pulls
        // them down. The colour index is stored as a float in q[2].
        float[][] v=new float[count][3];for(float[] q:v){double a=rnd.nextDouble()*Math.PI*2;float s=speed*dp*(0.4f+rnd.nextFloat());q[0]=(float)Math.cos(a)*s;q[1]=(float)Math.sin(a)*s-speed*dp*0.5f;q[2]=rnd.nextInt(colors.length);}
        // Position is the starting velocity times t plus a 500 dp·t² drop, so at t 1 a piece has
        // fallen 500 dp below its straight path. Squares use a 3 dp half-size, circles a 6 dp
        // radius, and all fade linearly with 1-t.
        add(0,ms,(c,p,t)->{for(float[] q:v){float x=cx+q[0]*t,y=cy+q[1]*t+500*dp*t*t,r=(squares?3:6)*dp;p.setColor(alpha(colors[(int)q[2]],1-t));if(squares)c.drawRect(x-r,y-r,x+r,y+r,p);else c.drawCircle(x,y,r,p);}});
    }
    /** Pieces falling from the top, each from its own column and start. */
    private void fall(int count,long ms,int[] colors,boolean coins){
        // Width and height are read once when the effect is created, so the columns and fall
        // height stay fixed for its whole run. q[1] delays each piece by up to 35% of the
        // duration.
        float w=getWidth(),h=getHeight();float[][] v=new float[count][3];for(float[] q:v){q[0]=rnd.nextFloat()*w;q[1]=rnd.nextFloat()*0.35f;q[2]=rnd.nextInt(colors.length);}
        // u is the piece's own progress, so a late piece still finishes at t 1. Example: q[1] 0.2
        // at t 0.6 gives u 0.5. Each piece sways 14 dp sideways and falls from 20 dp above the top
        // to 20 dp below the bottom. Alpha 1.2-u stays full until u 0.2.
        add(0,ms,(c,p,t)->{for(float[] q:v){float u=(t-q[1])/(1-q[1]);if(u<0)continue;float x=q[0]+(float)Math.sin(u*9+q[0])*14*dp,y=-20*dp+u*(h+40*dp);p.setColor(alpha(colors[(int)q[2]],1.2f-u));
            // Non-coin pieces spin up to two full turns, offset by their column, around their own
            // centre; save and restore keep the rotation off later drawing.
            if(coins)c.drawCircle(x,y,6*dp,p);else{c.save();c.rotate(u*720+q[0],x,y);c.drawRect(x-5*dp,y-2*dp,x+5*dp,y+2*dp,p);c.restore();}}});
    }
    public void coinBurst(float cx,float cy,int count){burst(cx,cy,count,950,320,GOLD,false);}
    public void coinRain(int count){fall(count,1700,GOLD,true);}
    public void debris(float cx,float cy,int count){burst(cx,cy,count,1100,420,new int[]{0xFF8292A8,0xFFFF7A1A,0xFF3A3F48},true);}
    public void confetti(int count){fall(count,2200,new int[]{0xFF62F6A5,0xFFFFD166,0xFFB98CFF,0xFF78A7FF,0xFFFF6B6B},false);}
    /** Rings start 180 ms apart. */
    public void rings(float cx,float cy,int color,int count){for(int i=0;i<count;i++)add(i*180L,850,(c,p,t)->{p.setStyle(Paint.Style.STROKE);p.setStrokeWidth((4-3*t)*dp);p.setColor(alpha(color,1-t));c.drawCircle(cx,cy,(30+170*t)*dp,p);});}
    public void sparkles(float cx,float cy,int color,int count){
        // Each sparkle's end point lies 40 to 150 dp from the centre in a random direction. q[2]
        // is a random phase so the sparkles don't pulse in step.
        float[][] v=new float[count][3];for(float[] q:v){double a=rnd.nextDouble()*Math.PI*2;float r=(40+rnd.nextFloat()*110)*dp;q[0]=(float)Math.cos(a)*r;q[1]=(float)Math.sin(a)*r;q[2]=rnd.nextFloat();}
        // Sparkles travel from the centre out to their end points. Their arm length of 2 to 7 dp
        // follows pulse(t*6+phase,1), which gives about six swells over the effect.
        add(0,1000,(c,p,t)->{p.setStrokeWidth(2*dp);p.setColor(alpha(color,1-t));for(float[] q:v){float x=cx+q[0]*t,y=cy+q[1]*t,s=(2+5*pulse(t*6+q[2],1))*dp;c.drawLine(x-s,y,x+s,y,p);c.drawLine(x,y-s,x,y+s,p);}});
    }
    /**
     * The radius swells from 70 to 90 dp and back once. It is drawn as a fill at a quarter of the
     * fading alpha with a 4 dp outline on top.
     */
    public void shield(float cx,float cy,int color){add(0,1200,(c,p,t)->{float r=(70+20*pulse(t,1))*dp;p.setColor(alpha(color,0.25f*(1-t)));c.drawCircle(cx,cy,r,p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(4*dp);p.setColor(alpha(color,1-t));c.drawCircle(cx,cy,r,p);});}
    /**
     * The gradient stays transparent out to 55% of its radius, then ramps to the colour at up to
     * 60% alpha, pulsing the given number of times. The radius is 0.75 of the larger side and at
     * least 1, since RadialGradient needs a positive radius. Size is read every frame.
     */
    public void vignette(int color,long ms,int pulses){add(0,ms,(c,p,t)->{float w=getWidth(),h=getHeight();p.setShader(new RadialGradient(w/2,h/2,Math.max(1,Math.max(w,h)*0.75f),new int[]{0,0,alpha(color,0.6f*pulse(t,pulses))},new float[]{0,0.55f,1},Shader.TileMode.CLAMP));c.drawRect(0,0,w,h,p);});}
    /**
     * A 12 dp frame around the view whose alpha pulses from 0 to full and back the given number of
     * times.
     */
    public void edgePulse(int color,long ms,int pulses){add(0,ms,(c,p,t)->{p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(12*dp);p.setColor(alpha(color,pulse(t,pulses)));c.drawRect(0,0,getWidth(),getHeight(),p);});}
    /**
     * Covers the whole view in the colour, starting at 80% alpha and fading linearly.
     */
    public void flash(int color,long ms){add(0,ms,(c,p,t)->c.drawColor(alpha(color,0.8f*(1-t))));}
    /**
     * A 2 dp line moves from top to bottom and fades to half alpha, trailing a 60 dp band at 18%
     * alpha that fades out fully.
     */
    public void scanSweep(int color){add(0,900,(c,p,t)->{float w=getWidth(),y=getHeight()*t;p.setColor(alpha(color,0.18f*(1-t)));c.drawRect(0,y-60*dp,w,y,p);p.setColor(alpha(color,1-t/2));c.drawRect(0,y-2*dp,w,y,p);});}
    /** Four corner brackets closing in on the target. */
    public void targetLock(float cx,float cy,int color){add(0,950,(c,p,t)->{float r=(120-70*Math.min(1,t*1.6f))*dp,l=18*dp;p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(3*dp);p.setColor(alpha(color,(1-t)*5));
        // The brackets close from 120 to 50 dp, reaching 50 dp at t 0.625 (1/1.6) and holding
        // there. Alpha (1-t)*5 is clamped, so it stays full until t 0.8 and fades over the last
        // 20%. Each 18 dp arm points back toward the centre from its corner.
        for(int sx=-1;sx<=1;sx+=2)for(int sy=-1;sy<=1;sy+=2){float x=cx+sx*r,y=cy+sy*r;c.drawLine(x,y,x-sx*l,y,p);c.drawLine(x,y,x,y-sy*l,p);}});}
    /** New random bars every frame. */
    public void glitchBars(int color,long ms){add(0,ms,(c,p,t)->{float w=getWidth(),h=getHeight();p.setColor(alpha(color,0.4f*(1-t)));for(int i=0;i<6;i++){float y=rnd.nextFloat()*h,x=rnd.nextFloat()*w*0.3f;c.drawRect(x,y,x+w*(0.3f+rnd.nextFloat()*0.6f),y+(2+rnd.nextInt(10))*dp,p);}});}
    /** A dark band with the title in the effect colour; it fades in and out. */
    public void banner(String title,String subtitle,int color,long ms){add(0,ms,(c,p,t)->{float w=getWidth(),y=getHeight()*0.22f,a=Math.min(1,Math.min(t,1-t)*8);
        // The 3 dp stripe in the effect colour sits at the top edge of the band.
        p.setColor(alpha(0xFF080B10,0.82f*a));c.drawRect(0,y-44*dp,w,y+30*dp,p);p.setColor(alpha(color,a));c.drawRect(0,y-44*dp,w,y-41*dp,p);
        // A null title is drawn as an empty string, so the band still appears.
        p.setTextAlign(Paint.Align.CENTER);p.setFakeBoldText(true);p.setTextSize(24*dp);c.drawText(title==null?"":title,w/2,y-6*dp,p);
        // The subtitle line is skipped entirely when the subtitle is null or empty.
        if(subtitle!=null&&!subtitle.isEmpty()){p.setFakeBoldText(false);p.setTextSize(13*dp);p.setColor(alpha(0xFFF5F7FA,a));c.drawText(subtitle,w/2,y+18*dp,p);}});}
    /** The text rises 90 dp and fades over its last 30%; size is in dp. */
    public void floatText(String text,int color,float x,float y,float size,long delayMs){add(delayMs,1300,(c,p,t)->{p.setTextAlign(Paint.Align.CENTER);p.setFakeBoldText(true);p.setTextSize(size*dp);p.setColor(alpha(color,(1-t)/0.3f));c.drawText(text,x,y-90*dp*t,p);});}
}
