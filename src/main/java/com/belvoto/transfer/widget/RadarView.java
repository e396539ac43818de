/*
 * Draws an animated radar screen and places tappable device avatars on it as child views of a
 * RelativeLayout. Rings, target blips, the dotted connect line and the sweep arc are driven by
 * SafeHandler messages routed to onMessage: codes 1 and 2 spawn growing or shrinking rings, 3
 * advances the dot pulse, 4 applies an avatar position, 11 drops fading rings, 12 places blips and
 * 13 switches to shrinking rings. addDevice inflates an avatar and queues a RelayoutRequest once
 * the avatar is laid out. The RelayoutWorker thread reads that queue, picks a free random spot
 * against occupiedRects and posts the result back as message 4, where core moves and bounces the
 * avatar in. setMode switches between modes 1, 2 and 3 by starting or stopping scanning and
 * clearing devices. Devices that arrive before the view has a width wait in pendingDevices until
 * the first global layout.
 */
package com.belvoto.transfer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class RadarView extends RelativeLayout implements View.OnClickListener, SafeHandler.MessageCallback, TipPopupWindow.TipClickListener {
	
    private static final String tag = RadarView.class.getSimpleName();
    /**
     * Default ring colour, half-transparent white; each Circle starts with it and onDraw applies
     * the circle's own alpha after setColor, since setColor also replaces the alpha.
     */
    private static final int ringColor = android.graphics.Color
            .parseColor("#80FFFFFF");
    /**
     * Alphas of the three lit dots at the head of pulseAlphas; every other slot stays 0, so a
     * three-dot run travels along the line.
     */
    private static final int[] alphaLevels = { 50, 100, 255 };
    /**
     * Takes the values 1, 2 and 3 handled by setMode; onDraw draws the sweep arc only in mode 1,
     * and mode 3 suppresses ring spawning, tips and flags.
     */
    int mode;
    /**
     * Mode in force before the last change in setMode; used there to ignore a switch from 3 to 1
     * when the mode before 3 was 2.
     */
    private int lastMode;
    int centerX;
    int centerY;
    /**
     * Radius a growing ring ends at and a shrinking ring starts from; set in onSizeChanged and
     * read by Circle.reset2.
     */
    private float maxRadius;
    /**
     * While true, sweepAnimator restarts itself when it ends; setScanActive and message 13 clear
     * it so the sweep can stop.
     */
    boolean looping = true;
    /**
     * 1 while a dot line is pulsing toward a device (set in setConnectingSender), 0 after
     * clearConnecting or a return to mode 2.
     */
    private int state = 0;
    private View connectingView;
    public Device selectedDevice;
    public boolean connecting;
    /**
     * Guards startScanning and message 13 so scanning is not restarted while already running;
     * setScanActive clears it.
     */
    private boolean pulsing;
    /**
     * Rings drawn each frame; a ring removes itself and goes back to circlePool when its animator
     * ends.
     */
    public ArrayList<Circle> circles = new ArrayList<Circle>();
    /**
     * Extra rings drawn after circles; message 11 removes the last one every 200 ms until the list
     * is empty.
     */
    private ArrayList<Circle> fadingCircles = new ArrayList<Circle>();
    public SafeHandler handler = new SafeHandler(this);
    /**
     * When true, onDraw stops after the sweep arc; spawnCircle clears it.
     */
    private boolean paused = false;
    public OnDeviceClickListener deviceClickListener;
    /**
     * Avatar view of each shown device; addDevice can swap the key for a newer Device that matches
     * an old one while keeping the same view.
     */
    public HashMap<Device, View> deviceViews = new HashMap<Device, View>();
    /**
     * Areas new avatars must not overlap: the host photo (keyed by this view), the add-friend view
     * and each placed avatar. A concurrent map because RelayoutWorker iterates it off the UI
     * thread while the UI thread writes to it.
     */
    private ConcurrentHashMap<View, Rect> occupiedRects = new ConcurrentHashMap<View, Rect>();
    
    private Paint ringPaint;
    private Paint pointPaint;
    /**
     * Dots of the connect line, all at y 0, in a canvas frame moved to the radar centre and
     * rotated by sweepAngle.
     */
    private ArrayList<ProgressPoint> progressPoints = new ArrayList<ProgressPoint>();
    /**
     * Rotation in degrees of the dot line; -1 means no line has been set up yet and onDraw skips
     * the dots.
     */
    private float sweepAngle = -1;
    private int pointRadius;
    /**
     * Slot of pulseAlphas that dot 0 reads on the next advancePulse call; it counts down and
     * wraps.
     */
    private int pulseIndex = 0;
    
    private int[] pulseAlphas;
    public ArrayList<Device> devices = new ArrayList<Device>();
    
    /**
     * Square of side 2 * centerY, centred horizontally and touching the top edge; the sweep arc
     * and its gradient use its centre.
     */
    private RectF sweepBounds = new RectF();
    /**
     * Current sweep rotation in degrees, driven from -270 to 89 by sweepAnimator.
     */
    private int sweepOffset = 0;

    /**
     * Point in layout coordinates that setMode slides an avatar toward when mode 2 is entered.
     */
    Point targetPoint = new Point();

    /**
     * Allows the first-avatar tip when addDevice replaces a temporary avatar; core clears it once
     * a tip has been shown after placement.
     */
    public boolean layoutEnabled = true;
    /**
     * Filled on the UI thread by the avatar layout listeners and drained by relayoutWorker, which
     * blocks on take().
     */
    public BlockingQueue<RelayoutRequest> relayoutQueue = new LinkedBlockingQueue<RelayoutRequest>();
    public RelayoutWorker relayoutWorker = new RelayoutWorker();
    /**
     * Shared by the worker's random placement and by Circle.getCurrentPosition on the UI thread.
     */
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Host photo bounds; getCurrentPosition drops blip positions that fall inside them.
     */
    private Rect hostRect = new Rect();
    /**
     * Avatar view mapped to the flag image added beside it, so removing the avatar also removes
     * its flag.
     */
    HashMap<View, View> flagViews = new HashMap<View, View>();

    /**
     * Devices given to addDevice while getWidth() was 0; emptied by the constructor's first global
     * layout listener.
     */
    private LinkedList<Device> pendingDevices = new LinkedList<Device>();

    private int viewWidth;
    private int viewHeight;
    /**
     * Radius a shrinking ring ends at, slightly under half an avatar so rings vanish behind the
     * host photo.
     */
    private int minRadius;
    private float targetInnerRadius;
    private float targetRingRadius;
    private float targetStrokeWidth;
    private TextView hintText;
    private boolean senderShown;
    /**
     * Set once the add-friend view has been laid out; hideAddFriend only hides it after that,
     * before then its own layout listener hides it.
     */
    private boolean addFriendShown;
    private Paint sweepPaint;
    private int avatarHalf;
    private int waveStartColor;
    private int waveEndColor;
    /**
     * Least distance from the radar centre to the centre of a randomly placed avatar.
     */
    private int maxDistance;
    /**
     * Ring that target blips are placed on; kept while it is still in circles and dropped once it
     * finishes.
     */
    private Circle anchorCircle;

    /**
     * Recycled rings and blips, refilled from their animator end callbacks, so steady scanning
     * does not keep allocating.
     */
    public LinkedList<Circle> circlePool = new LinkedList<Circle>();
    public LinkedList<TargetView> targetPool = new LinkedList<TargetView>();
    private View addFriendView;
    private TipPopupWindow firstAvatarPopup;
    /**
     * Device and avatar view the first-avatar tip points at; onTipClick treats a tap on the tip as
     * a tap on popupAnchor.
     */
    private Device popupDevice;
    private View popupAnchor;

    public ValueAnimator sweepAnimator;
    
    int avatarSize;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public interface OnDeviceClickListener {
        public void onClickAddFriendAvatar();

        public void onClickDevice(Device device);
    }

    // 按引用或 uuid 查找 map 中对应的设备
    private static Device findSameDevice(HashMap<Device, View> deviceViews, Device device) {
        // Returns the first key equal by reference or by uuid, or null when none matches; two null
        // uuids also count as equal.
        Device found = null;
        final String uuid = device.uuid;
        for (Device one : deviceViews.keySet()) {
            if (one == device || TextUtils.equals(uuid, one.uuid)) {
                found = one;
                break;
            }
        }
        return found;
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A ViewGroup skips onDraw unless told otherwise, and the rings and arc are drawn here;
        // unclipped children let bouncing avatars and flags spill past their slots.
        setWillNotDraw(false);
        setClipChildren(false);

        Resources resources = context.getResources();
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(ringColor);
        ringPaint.setStrokeWidth(resources
                .getDimensionPixelSize(R.dimen.radar_circle_stroke_width));
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStrokeWidth(1);
        pointRadius = resources.getDimensionPixelOffset(R.dimen.radar_point_radius);
        avatarSize = resources.getDimensionPixelSize(R.dimen.discover_other_photo_size);
        targetInnerRadius = resources.getDimension(R.dimen.radar_target_view_internal_circle_radius);
        targetRingRadius = resources.getDimension(R.dimen.radar_target_view_ring_radius);
        targetStrokeWidth = resources.getDimension(R.dimen.radar_target_view_ring_stoke_width);

        // Example: an avatar size of 60 px gives minRadius 25, avatarHalf 30 and, with pointRadius
        // 4, maxDistance 60 + 28 = 88.
        minRadius = avatarSize / 2 - 5;
        avatarHalf = avatarSize / 2;
        maxDistance = avatarHalf * 2 + pointRadius * 7;
        // Runs once at the first layout, when getWidth() is known, so the add-friend margins can
        // be taken from the width and queued devices can be laid out.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        ensureAddFriendView();
                        if( pendingDevices.size() > 0 ){
                            while (!pendingDevices.isEmpty()) {
                                Device device = pendingDevices.pollFirst();
                                if (device != null) {
                                    addDevice(device);
                                }
                            }
                        }
                    }
                });


        hintText = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        hintText.setTextColor(Color.WHITE);
        addView(hintText, params);
        
        sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sweepPaint.setStyle(Paint.Style.FILL);
        
        waveStartColor = resources.getColor(R.color.radar_wave_blue_start);
        waveEndColor = resources.getColor(R.color.radar_wave_blue_end);
        
        // One full turn of 359 degrees every 3 s at constant speed, repeating almost without end;
        // the end listener restarts it only while looping is true, so repeat counts of 0 or 1 let
        // it finish.
        sweepAnimator = ValueAnimator.ofInt(-270, 89).setDuration(3000);
        sweepAnimator.setInterpolator(new LinearInterpolator());
        
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepOffset = (Integer) animation.getAnimatedValue();
                // postInvalidate asks for a redraw so onDraw picks up the new sweepOffset.
                postInvalidate();
            }
        });
 
        sweepAnimator.setRepeatCount(Integer.MAX_VALUE);
        sweepAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (looping) {
                    sweepAnimator.setRepeatCount(Integer.MAX_VALUE);
                    sweepAnimator.start();
                }
            }
        });
        // Started here; the avatar layout listeners call start() again inside try blocks, because
        // starting a Thread twice throws.
        relayoutWorker.start();
        // Starts the target blip loop of message 12 one second after creation.
        handler.sendEmptyMessageDelayed(12, 1000);
	}
	
	/**
	 * Creates the add-friend avatar once, pinned right with margins of 13% and 11% of the width,
	 * e.g. 140 px and 118 px at 1080 px. After its own layout its bounds join occupiedRects so
	 * random avatars avoid it, and it is hidden unless a sender is already shown.
	 */
	final void ensureAddFriendView() {
		if (addFriendView == null) {
			View addFriendView = View.inflate(getContext(), R.layout.item_discover_unknown_avatar, null);
			ImageView imageView = (ImageView) addFriendView.findViewById(R.id.ivItemIcon);
			
			Bitmap tintBitmap = ToastUtil.tintBitmap(getContext(), R.drawable.icon_unknow_avatar, getResources().getColor(R.color.main_bg_blue));
			imageView.setImageBitmap(tintBitmap);
			
			TextView tvItemName = (TextView) addFriendView.findViewById(R.id.tvItemName);
			tvItemName.setText(R.string.add_friend);
			
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = (int) (0.13f * getWidth());
			params.rightMargin = (int) (0.11f * getWidth());
			params.addRule(ALIGN_PARENT_RIGHT);
			addView(addFriendView, params);
			addFriendView.setOnClickListener(this);
			
			this.addFriendView = addFriendView;
			
			this.addFriendView.getViewTreeObserver()
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						public void onGlobalLayout() {
							addFriendView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							Rect rect = new Rect();
							rect.set(RadarView.this.addFriendView.getLeft(), RadarView.this.addFriendView.getTop(),
									RadarView.this.addFriendView.getRight(), RadarView.this.addFriendView.getBottom());
							occupiedRects.put(RadarView.this.addFriendView, rect);
							if (!senderShown) {
								RadarView.this.addFriendView.setVisibility(View.GONE);
							}
							addFriendShown = true;
						}
					});
		}
	}

    /**
     * The passed Rect itself is stored in occupiedRects under this view as key, while hostRect
     * keeps a copy for blip checks.
     */
    public void setHostPhotoRect(Rect hostRect) {
        this.hostRect.set(hostRect);
        occupiedRects.put(RadarView.this, hostRect);
    }

    public final boolean hasDevices() {
        return !devices.isEmpty();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The sweep is drawn before the paused check, so it still shows while rings are paused.
		if (mode == 1) {
			if (sweepAnimator.isRunning()) {
				canvas.save();
				canvas.rotate(sweepOffset, sweepBounds.centerX(),
						sweepBounds.centerY());
				// A quarter sector from 0 to -90 degrees, i.e. 270 to 360 on the gradient, rotated
				// by sweepOffset about the square's centre.
				canvas.drawArc(sweepBounds, 0, -90, true, sweepPaint);
				canvas.restore();
			}
		}

        if (paused) {
            return;
        }

        for (Circle circle : circles) {
            ringPaint.setColor(circle.color);
            ringPaint.setAlpha(circle.alpha);
            canvas.drawCircle(centerX, centerY, circle.radius, ringPaint);
        }
        for (Circle fadingCircle : fadingCircles) {
            ringPaint.setColor(fadingCircle.color);
            ringPaint.setAlpha(fadingCircle.alpha);
            canvas.drawCircle(centerX, centerY, fadingCircle.radius, ringPaint);
        }

        // The canvas is moved to the radar centre and turned by sweepAngle, so dots laid along the
        // x axis point at the selected avatar.
        if (sweepAngle != -1) {
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.rotate(sweepAngle);
            for (ProgressPoint point : progressPoints) {
                pointPaint.setAlpha(point.alpha);
                canvas.drawCircle(point.x, point.y, pointRadius, pointPaint);
            }
            canvas.restore();
        }
    }

	/**
	 * Removes a device matched by reference or uuid from the list, its avatar and flag views and
	 * its occupied area; also drops the tip and the dot pulse if they belong to it. A null device
	 * is ignored.
	 */
	public final void removeDevice(Device device) {
		if (device != null) {
			device.setAttached(false);
			// 删除发现列表里面的用户
			ArrayList<Device> devices = this.devices;
			String uuid = device.uuid;
			// A copy is iterated so entries can be removed from devices inside the loop.
			ArrayList<Device> copy = new ArrayList<Device>(devices);
			int size = copy.size();
			for (int i = 0; i < size; i++) {
				Device one = copy.get(i);
				if (one == device || TextUtils.equals(one.uuid, uuid)) {
					devices.remove(one);
				}
			}
			copy.clear();
			if (Device.sameDevice(device, popupDevice)) {
				clearPopup();
			}
			uuid = device.uuid;
			// A snapshot of the keys lets deviceViews be changed inside the loop.
			HashSet<Device> devices2Remove = new HashSet<Device>(deviceViews.keySet());
			for (Device one : devices2Remove) {
				if (one == device || TextUtils.equals(uuid, one.uuid)) {
					// Looks the match up again by the given device, which returns the first
					// matching key and may differ from the loop key when several keys share the
					// uuid.
					one = findSameDevice(deviceViews, device);
					if (one != null) {
						View removedView = deviceViews.remove(one);
						if (removedView != null) {
							removeView(removedView);
							occupiedRects.remove(removedView);
							View flagView = flagViews.remove(removedView);
							if (flagView != null) {
								removeView(flagView);
							}
						}
					}
				}
			}
			devices2Remove.clear();

            if (Device.sameDevice(device, selectedDevice)) {
                stopPulse();
            }
            // Stops the dot timer once a connect is pending and no avatars are left.
            if (state == 1 && deviceViews.size() == 0) {
                handler.removeMessages(3);
            }
            
			if (!hasDevices()) {
				hideAddFriend();
			}
		}
	}

    /**
     * Merges the device into an existing entry or adds a new avatar. Matching against each listed
     * device: the same non-empty uuid copies the new fields in; an old entry with an ssid matches
     * on equal ssid, or on equal name and photo when the new ssid is empty; an old entry without
     * ssid matches on name and photo. Returns true only when a new avatar is made or the device is
     * queued for later, false on any match.
     */
    public final boolean addDevice(final Device device) {
        boolean added = false;

		String uuid = device.uuid;
		String ssid = device.ssid;
		String name = device.name;
		int photo = device.photo;
		boolean exists = false;
		Device antict = null;
		for (Device one : devices) {
			String existingUuid = one.uuid;
			if (!TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, existingUuid)) {
                one.copyFrom(device);
				exists = true;
				break;
			}
			String existingSsid = one.ssid;
			if (!TextUtils.isEmpty(existingSsid)) {
				if (TextUtils.equals(existingSsid, ssid) || (  TextUtils.isEmpty(ssid) && TextUtils.equals(name, one.name) && one.photo == photo)  ) {
					// The new Device takes over the old avatar view as its key; the list entry is
					// swapped after the loop through antict.
					View view = deviceViews.get(one);
					deviceViews.remove(one);
					deviceViews.put(device, view);
					device.setAttached(true);
					exists = true;
					antict = one;
					break;
				}
			} else {
				// 对于 temp device，判断是否是同一个人
				if (TextUtils.equals(one.name , device.name) && one.photo==device.photo) {
					// A uuid-less old entry gives way when it is temporary or the new one has a
					// uuid; its avatar is rebuilt to show the new device and becomes clickable.
					if (   TextUtils.isEmpty(existingUuid) && (one.mTemp || !TextUtils.isEmpty(uuid))) {
						// 引用了真实用户，将无关紧要的temp剔除
						View view = deviceViews.get(one);
						((CircleImageView) view.findViewById(R.id.ivItemIcon)).setImageResource(AvatarHelper.getAvatarRes(device.photo));
						((TextView) view.findViewById(R.id.tvItemName)).setText(device.name);
						view.setOnClickListener(this);
						view.setTag(device);
						if (layoutEnabled) {
							showFirstAvatarTip(view);
						}
						deviceViews.remove(one);
						deviceViews.put(device, view);
						device.setAttached(true);
						device.mTemp = false;
						antict = one;
					}else{
						// Otherwise only an old entry with a uuid on the same network takes fields
						// from a uuid-less newcomer that has an ssid.
						if (!TextUtils.isEmpty(existingUuid) && TextUtils.isEmpty(uuid) && one.sameNet && !TextUtils.isEmpty(device.ssid)) {
							one.copyFrom(device);
						}
					}
					exists = true;
					break;
				}
			}
		}
		if (antict != null) {
			devices.remove(antict);
			devices.add(device);
		}
		
		if ( !exists) {
            int width = getWidth();
            // A width of 0 means the view is not laid out yet; the device waits in pendingDevices
            // and counts as added.
            if (width == 0) {
            	pendingDevices.add(device);
            	added = true;
            }else{
            	hintText.setVisibility(View.GONE);
            	// Marks a sender as shown so the add-friend view stays visible once it is laid
            	// out.
            	senderShown = true;
            	if (addFriendView == null) {
					ensureAddFriendView();
				}
            	addFriendView.setVisibility(View.VISIBLE);
            	device.setAttached(true);
        		final View item = View.inflate(getContext(),  R.layout.item_discover_sender, null);
        		// Kept invisible until core gives it its place and sets alpha back to 1.
        		item.setAlpha(0);
        		CircleImageView ivItemIcon = (CircleImageView) item.findViewById(R.id.ivItemIcon);
        		TextView tvItemName = (TextView) item.findViewById(R.id.tvItemName);
        		// Temporary devices get a default avatar and the connecting label and no click
        		// listener; addDevice adds one when a real device replaces them.
        		if (device.mTemp == true) {
					ivItemIcon.setImageResource(R.drawable.icon_default_avatar);
					tvItemName.setText(R.string.connecting);
				}else{
					ivItemIcon.setImageResource(AvatarHelper.getAvatarRes(device.photo));
					tvItemName.setText(device.name);
					item.setOnClickListener(this);
				}
        		item.setTag(device);
        		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The first avatar is pinned at 13% margins and queued with relayout false, so the
				// worker keeps its position and core may show the first-avatar tip.
				if (devices.size() == 0 ) {
					layoutParams.leftMargin = (int) (width * 0.13f);
					layoutParams.topMargin = (int) (width * 0.13f);
					addView(item, layoutParams);
					item.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						public void onGlobalLayout() {
							// removeOnGlobalLayoutListener exists from API 16 on; older releases
							// only have the deprecated name.
							if(Build.VERSION.SDK_INT > 15 ) {
								item.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else { 
								item.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
							}
							// The tag under R.id.tvItemName marks the view as queued so it enters
							// relayoutQueue only once.
							if (item.getTag(R.id.tvItemName) == null) {
								item.setTag(R.id.tvItemName, true);
								relayoutQueue.offer(new RelayoutRequest(item, false));
							}
							if (relayoutWorker != null) {
								try {
									relayoutWorker.start();
								} catch (Exception e) {
								}
							}
						
						}
					});
				}else{
					// Later avatars are queued with relayout true, so the worker moves them to a
					// random free spot and no tip is shown.
					addView(item, layoutParams);
					item.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						public void onGlobalLayout() {
							if(Build.VERSION.SDK_INT > 15 ) {
								item.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else { 
								item.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
							}
							if (item.getTag(R.id.tvItemName) == null) {
								item.setTag(R.id.tvItemName, true);
								relayoutQueue.offer(new RelayoutRequest(item, true));
							}
							if (relayoutWorker != null) {
								try {
									relayoutWorker.start();
								} catch (Exception e) {
								}
							}
						
						}
					});
				}
				deviceViews.put(device, item);
				devices.add(device);
				new StatsLogger.EventBuilder("event_click_others_avatar").put("avatar_count", getAvatarCount()).put("current_mode", mode).sendTimed("t_enter_hp");
				added = true;
            }
		}
        return added;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Distance from the radar centre to a point 75% of the content height away vertically and
        // centerX away horizontally, e.g. h 1000, no padding and centerX 540 give sqrt(750² +
        // 540²) ≈ 924.
        maxRadius = (float) Math.sqrt(Math.pow((h - getPaddingTop()) * 0.75, 2) + Math.pow(centerX, 2));
        
        int dimension = centerY;
        int left = w / 2 - dimension;
        sweepBounds.set(left, 0, left + dimension * 2, 0 + dimension * 2);
        
        // The arc sits at gradient positions 0.75 to 1, so it is solid end colour up to 0.8 and
        // blends to the start colour at its leading edge.
        sweepPaint.setShader(new SweepGradient(sweepBounds.centerX(), sweepBounds.centerY(), new int[]{waveEndColor, waveEndColor, waveStartColor}, new float[]{0f, 0.8f, 1f}));
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.deviceClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (view == addFriendView ) {
        	if (deviceClickListener != null) {
        		deviceClickListener.onClickAddFriendAvatar();
			}
		}else{
			handleDeviceClick(view);
		}
    }

	private void handleDeviceClick(View view) {
		clearPopup();
		// selectedDevice is set even when the view has no device tag; the listener and the stats
		// event only run with a device.
		Device device = (Device) view.getTag();
		this.selectedDevice = device;
		
		if (device != null && deviceClickListener != null) {
			deviceClickListener.onClickDevice(device);

			new StatsLogger.EventBuilder("event_click_others_avatar")
					.put("avatar_count", getAvatarCount())
					.put("current_mode", mode)
					.put("elapsed_time",
							String.valueOf((SystemClock.uptimeMillis() - device.attachTime) / 1000)).send();
		}
	}

	/**
	 * Shows the tip popup centred above the avatar, for example an avatar at screen x 100 and y
	 * 400, 120 px wide, with a 200 × 80 popup gives x 100 + 60 - 100 = 60 and y 320. Skipped when
	 * the view has no layout params or its device is no longer listed.
	 */
	private void showFirstAvatarTip(View view) {
		if (view.getLayoutParams() == null) {
			return;
		}

		Device device = (Device) view.getTag();
		if (!devices.contains(device)) {
			return;
		}
		popupDevice = device;
		popupAnchor = view;
		Context context = getContext();
		
		if (firstAvatarPopup == null) {
			firstAvatarPopup = new TipPopupWindow(context);
			firstAvatarPopup
					.showText(context
							.getString(R.string.tshare_home_popup_text_for_first_avatar));
			firstAvatarPopup.listener = this;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		
		View contentView = firstAvatarPopup.getContentView();
		// measure(0, 0) asks for the popup's natural size with no limit on either axis, which is
		// needed before it has been shown.
		contentView.measure(0, 0);
		int measuredWidth = contentView.getMeasuredWidth();
		int measuredHeight = contentView.getMeasuredHeight();
		
		firstAvatarPopup.showAtLocation(view, 0, location[0] + view.getWidth()
				/ 2 - measuredWidth / 2, location[1] - measuredHeight);
	}

    public final void clearPopup() {
        if (firstAvatarPopup != null) {
        	firstAvatarPopup.dismiss();
        	// The popup is dropped, not only hidden, so the next tip builds a new one.
        	firstAvatarPopup = null;
        }
        popupDevice = null;
        popupAnchor = null;
    }

	/**
	 * Starts the dotted connect line from the radar centre to the avatar of the listed device
	 * matching by reference or uuid, falling back to the given device. Nothing is drawn when that
	 * device has no avatar view; selectedDevice is still set.
	 */
	public void setConnectingSender(Device device) {
		Device senderObj = null;
		ArrayList<Device> devices = this.devices;
		String uuid = device.uuid;
		int size = devices.size();
		for (int i = 0; i < size; i++) {
			Device one = devices.get(i);
			if (one == device || TextUtils.equals(uuid, one.uuid)) {
				senderObj = one;
				break;
			}
		}
		if (senderObj == null) {
			senderObj = device;
		}
		this.selectedDevice = senderObj;
		this.connecting = false;
		View pointTarget = deviceViews.get(senderObj);
		if (pointTarget != null) {
			connectingView = pointTarget;
			state = 1;
			this.handler.removeMessages(3);
			pulseIndex = 0;
			progressPoints.clear();
			invalidate();
        
			int centerX = this.centerX;
			int centerY = this.centerY;
			int targetX = pointTarget.getLeft() + pointTarget.getWidth() / 2;
			int targetY = pointTarget.getTop() + pointTarget.getHeight() / 2;
			int distance = distance(centerX, centerY, targetX, targetY);
            
            // 计算radar view中心和目标view之间的距离，由此来确定小点由中心到目标变化的位置基准
			int startX = (distance - avatarSize / 2 - avatarHalf) / 2 + avatarSize / 2;
        
			int offsetY = targetY - centerY;
			int offsetX = targetX - centerX;
			float angle;
			// Maps the offset to a canvas angle with y pointing down; e.g. dx -100 and dy -100
			// give atan 45, then -135, pointing up and left. A zero offset on both axes gives 0.
			if (offsetY == 0) {
				angle = offsetX < 0 ? 270 : 0;
			} else if (offsetX == 0) {
				angle = offsetY > 0 ? 90 : (offsetY < 0 ? -90 : 0);
			} else {
				angle = (float) Math.toDegrees(Math.atan(Math
						.abs(offsetY * 1f / offsetX)));
				if (offsetX < 0 && offsetY < 0) {
					angle -= 180;
				} else if (offsetX > 0 && offsetY < 0) {
					angle = -angle;
				} else if (offsetX < 0 && offsetY > 0) {
					angle = 180 - angle;
				}
			}
        
			sweepAngle = angle;
			progressPoints.add(new ProgressPoint(startX, 0, 0));
			// Adds dots in pairs 4 * pointRadius apart on both sides of the middle until one would
			// reach an avatar edge; e.g. middle 200, pointRadius 4 and avatar 60 stop at i 11,
			// leaving 21 dots from 40 to 360.
			for (int i = 1; true; i++) {
				int positiveX = startX + pointRadius * i * 4;
				int negativeX = startX - pointRadius * i * 4;
            
				if (positiveX >= 2 * startX - avatarHalf
					|| negativeX <= avatarSize / 2) {
					break;
				}
				progressPoints.add(0, new ProgressPoint(negativeX, 0, 0));
				progressPoints.add(new ProgressPoint(positiveX, 0, 0));
			}

			// Three slots more than dots: the three lit alphas lead and the rest are 0, which
			// leaves a dark gap between passes.
			pulseAlphas = new int[progressPoints.size() + 3];
			Arrays.fill(pulseAlphas, 0);
			for (int i = 0, len = alphaLevels.length; i < len; i++) {
				pulseAlphas[i] = alphaLevels[i];
			}
			this.handler.sendEmptyMessageDelayed(3, 75);
			StatsLogger.startTimer("t_start_connect");
		} 
		}
	 /**
	  * Dot i takes slot (pulseIndex + i) mod length and pulseIndex then counts down, so the lit
	  * run moves one dot toward the end of the list each tick. At pulseIndex 3 the run has just
	  * left the last dot, and reversing the list there makes the next pass run back from the other
	  * end.
	  */
	 private void advancePulse() {
	        int[] alphaArray = pulseAlphas;
	        int alphaLength = alphaArray.length;
	        int alphaIndex = pulseIndex;
	        int numPoints = progressPoints.size();
	        for (int i = 0; i < numPoints; i++) {
	            ProgressPoint progressPoint = progressPoints.get(i);
	            progressPoint.alpha = alphaArray[alphaIndex++];
	            if (alphaIndex == alphaLength) {
	                alphaIndex = 0;
	            }
	        }
	        pulseIndex--;
	        if (pulseIndex < 0) {
	            pulseIndex = alphaLength - 1;
	        }
	        if (pulseIndex == 3) {
	            Collections.reverse(progressPoints);
	        }
	 }

	/**
	 * Drops every device, avatar, flag and occupied area, including the host and add-friend areas,
	 * and stops the dot pulse and tip; the add-friend view itself stays, only hidden.
	 */
	public final void clearAll() {
		relayoutQueue.clear();
		occupiedRects.clear();
		for (Device device : devices) {
			device.setAttached(false);
		}
		devices.clear();
		for (View view : deviceViews.values()) {
			removeView(view);
		}
		deviceViews.clear();
		clearPopup();
		stopPulse();
		selectedDevice = null;
		for (View view : flagViews.values()) {
			removeView(view);
		}
		flagViews.clear();
		hideAddFriend();
	}

    private void hideAddFriend() {
		senderShown = false;
		if (addFriendView != null) {
			if( addFriendShown ) {
				addFriendView.setVisibility(View.GONE);
			}
    }
    }

    @Override
    public final void onMessage(Message msg) {
    	switch (msg.what) {
    	case 4:
    		// Message 4 carries a Relayout computed by the worker thread and is applied on the UI
    		// thread.
    		core(msg);
			break;
    		case 1:
    			// 1 spawns growing rings and 2 shrinking ones; spawnCircle re-sends the same code
    			// each second until it is removed.
    			spawnCircle(true);
    			break;
    		case 2:
    			spawnCircle(false);
    			break;
    		case 3:
    			advancePulse();
    			invalidate();
    			// Repeats every 75 ms until stopPulse or setMode removes message 3.
    			handler.sendEmptyMessageDelayed(3, 75);
    			break;
    		case 11:
    			if (fadingCircles.size() > 0 ) {
					fadingCircles.remove(fadingCircles.size() - 1);
	    			invalidate();
	    			handler.sendEmptyMessageDelayed(11, 200);
    			}
    			break;
    		case 12:
    			// Places a blip on the anchor ring, taking the newest ring when none is chosen;
    			// when the anchor has finished it is dropped and the loop retries in 2 s. Blips go
    			// at index 0 so avatars draw over them, and positions inside the host photo are
    			// skipped.
    			if (!circles.isEmpty()) {
					TargetView targetView = targetPool.poll();
					if (targetView == null) {
						targetView = new TargetView(getContext());
					}else{
						targetView.reset();
					}
					LayoutParams layoutParams = new LayoutParams((int)(targetRingRadius * 2), (int)(targetRingRadius * 2));
					if( anchorCircle == null ){
						anchorCircle = circles.get(circles.size()-1);
					}else{
						if (circles.indexOf(anchorCircle) == -1 ) {
							anchorCircle = null;
							handler.sendEmptyMessageDelayed(12, 2000);
							break;
						}
					}
					Point target = anchorCircle.getCurrentPosition();
					if (target != null) {
						layoutParams.leftMargin = target.x;
						layoutParams.topMargin = target.y;
						addView(targetView ,0, layoutParams );
					}
				}
				handler.sendEmptyMessageDelayed(12, 600);
    			break;
    		case 13:
    			// Only in mode 2 when not scanning: restarts shrinking rings and lets the sweep
    			// run one more cycle without looping.
    			if ( mode == 2 && !pulsing ) {
    				stopScanning();
        			handler.sendEmptyMessage(2);
        			pulsing = true;
        			fadingCircles.clear();
        			looping = false;
        			sweepAnimator.setRepeatCount(1);
        			sweepAnimator.start();
        			invalidate();
				}
    			break;
		}
    }

	/**
	 * Applies the worker's rectangle as margins inside the padding, then bounces the avatar's
	 * scale from 0 to 1 over 300 ms. When the bounce ends it shows the first-avatar tip if the
	 * request asked for it, and adds a flag beside the avatar when ads are on and mode is not 3.
	 */
	private void core(Message msg) {
		Relayout relayout = (Relayout) msg.obj;
		final View view = relayout.getView();
		Rect rect = relayout.getRect();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// RelativeLayout adds the padding to margins, so it is taken off the absolute position the
		// worker chose.
		layoutParams.leftMargin = rect.left - getPaddingLeft();
		layoutParams.topMargin = rect.top - getPaddingTop();
		view.setLayoutParams(layoutParams);
		view.setAlpha(1);
		final boolean showTip = relayout.showTip;
		
		if (view.getParent() != null) {
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1).setDuration(300);
			view.setAlpha(1);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float fraction = animation.getAnimatedFraction();
					view.setScaleX(fraction);
					view.setScaleY(fraction);
				}
			});
			valueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					Device device = (Device) view.getTag();
					if ( showTip && !device.mTemp && mode != 3) {
						// Disables the tip in addDevice so only one first-avatar tip is raised
						// this way.
						layoutEnabled = false;
						showFirstAvatarTip(view); 
					}else{
						clearPopup();
					}
					if (view instanceof ImageView) {
						return;
					}
					if (AppConstants.isAdEnabled && mode != 3) {
						Rect rect = new Rect();
						view.getGlobalVisibleRect(rect);
						Rect rect1 = new Rect();
						getGlobalVisibleRect(rect1);
						ImageView imageView = new ImageView(getContext());
						imageView.setImageResource(R.drawable.icon_flag);
						imageView.measure(0, 0);
						// Mirrored, half size and turned 30 degrees about its bottom-left corner,
						// so the flag leans out from the avatar.
						imageView.setRotationY(180);
						imageView.setPivotX(0);
						imageView.setPivotY(imageView.getMeasuredHeight());
						imageView.setScaleX(0.5f);
						imageView.setScaleY(0.5f);
						imageView.setRotation(30);
						LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						
						// 根据inscribed 算术，可以依次得知绳子长度为 x * (2 + sqrt(3))
						int avatarSize2 = (int) (RadarView.this.avatarSize/2);
						// E.g. an avatar of 60 px gives avatarSize2 30 and a rope of about 112 px;
						// the flag's left edge sits 15 - 5 = 10 px left of the avatar centre.
						double ropeLength = avatarSize2 * (Math.sqrt(3) + 2);
						layoutParams2.leftMargin = rect.centerX() - avatarSize2/2 + 5;
						// The avatar's global top is turned back into a margin by taking off this
						// view's global top and padding.
						layoutParams2.topMargin = (int) (rect.top + view.getHeight() - (ropeLength / 2 + imageView.getMeasuredHeight())) - getPaddingTop() - rect1.top;
						addView(imageView, layoutParams2 );
						flagViews.put(view, imageView);
					}

				}
			});
			valueAnimator.setInterpolator(new BounceInterpolator());
			valueAnimator.start();
		}
	}

    /**
     * Reuses a pooled ring when one is free. Growing rings run progress 0 to 1, from minRadius to
     * maxRadius with alpha 96 to 0; shrinking ones run the reverse. At 6 s per ring and a new ring
     * each second, about six rings are on screen at once.
     */
    private void spawnCircle(boolean fade) {
        paused = false;
        Circle circle = circlePool.poll();
        if (circle == null) {
            circle = new Circle();
        }else{
            circle.reset2();
        }
        circles.add(circle);
        Animator animator;
        if (fade) {
            animator = ObjectAnimator.ofFloat(circle, "progress", 0f, 1f);
        } else {
            animator = ObjectAnimator.ofFloat(circle, "progress", 1f, 0f);
        }
        animator.setDuration(6000);
        circle.animator = animator;
        // The ring is its own listener, so it leaves circles and returns to the pool when the
        // animation ends.
        animator.addListener(circle);
        animator.start();
        handler.sendEmptyMessageDelayed(fade ? 1 : 2, 1000);
    }

	private static int distance(int startX, int startY, int endX, int endY) {
		// Euclidean distance truncated to whole pixels.
		return (int) Math.sqrt(Math.pow(startX - endX, 2)
				+ Math.pow(startY - endY, 2));
	}

	public final void clearConnecting() {
        stopPulse();
        selectedDevice = null;
        state = 0;
    }

    private void stopPulse() {
        handler.removeMessages(3);
        progressPoints.clear();
    }

    public int getMode() {
        return mode;
    }

    public int getLastMode() {
        return lastMode;
    }
    
    /**
     * Ignores a request for the current mode and a switch from 3 to 1 when mode 3 was entered from
     * 2.
     */
    public final void setMode(int toMode) {
    	if ((mode != 3 || lastMode != 2 || toMode != 1) && toMode != mode) {
    		// lastMode must be saved before the switch because case 2 reads it.
    		lastMode = mode; // Do not remove me!
    		switch (toMode) {
			case 1:
				layoutEnabled = true;
				mode = 1;
				clearAll();
				startScanning();
				break;
			case 2:
				this.mode = toMode;
				layoutEnabled = true;
				// In mode 2 setScanActive starts growing rings through message 1.
				setScanActive(true);
				// Coming back from mode 3 drops the device that was being connected and resets the
				// connect state.
				if (lastMode >= 3) {
					state = 0;
					removeDevice(selectedDevice);
					if (mode == 1) {
						startScanning();
					}
					View view = deviceViews.get(selectedDevice);
					if (view != null) {
						final int top = view.getTop();
						final int left = view.getLeft();
						ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1).setDuration(500);
						valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								float fraction = animation.getAnimatedFraction();
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
								layoutParams.leftMargin = (int) (left + (targetPoint.x - left) * fraction) - getPaddingLeft();
								layoutParams.topMargin = (int) (top + (targetPoint.y - top) * fraction) - getPaddingTop();
								view.setLayoutParams(layoutParams);
							}
						});
						valueAnimator.start();
					}
				}
				break;
			case 3:
				this.mode = toMode;
				this.connecting = false;
				handler.removeMessages(3);
				progressPoints.clear();
				// Flags are detached through their own parent, then clearAll drops every avatar
				// and occupied area.
				for (View viewFlags : flagViews.values()) {
					ViewParent parent = viewFlags.getParent();
					if (parent instanceof ViewGroup) {
						((ViewGroup)parent).removeView(viewFlags);
					}
				}
				flagViews.clear();
				clearAll();
				clearPopup();
				hideAddFriend();
				setScanActive(false);
				relayoutQueue.clear();
				// Stops the blip loop; startScanning restarts it.
				handler.removeMessages(12);
				
				// Dismisses any tip once more after 500 ms.
				ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1).setDuration(500);
				valueAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						clearPopup();
					}
				});
				valueAnimator.start();
				break;
			}
    		
			connecting = false;
		}
	}
    
    /**
     * Stops new rings and forgets the current ones; their animators still run to their end
     * callbacks.
     */
    private void stopScanning() {
		handler.removeMessages(2);
		handler.removeMessages(1);
		circles.clear();
    }
    
    /**
     * Restarts shrinking rings, the blip loop and a looping sweep; does nothing while pulsing is
     * already set.
     */
    private void startScanning() {
		if (!pulsing) {
			stopScanning();
			handler.sendEmptyMessage(2);
			handler.removeMessages(12);
			handler.sendEmptyMessage(12);
			pulsing = true;
			fadingCircles.clear();
			looping = true;
			sweepAnimator.start();
			invalidate();
		}
	}

    /**
     * Restarts ring spawning, growing in mode 2 and shrinking otherwise, unless mode is 3;
     * inactive also forgets current rings. A running sweep gets repeat count 0 and no looping, so
     * it stops after its current turn. Returns true in every case.
     */
    public final boolean setScanActive(boolean active) {
        handler.removeMessages(1);
        handler.removeMessages(2);
        if (active && mode != 3) {
            handler.sendEmptyMessage(mode == 2 ? 1 : 2);
        }
        if (!active) {
            circles.clear();
        }
		if (pulsing) {
			pulsing = false;
			looping = false;
			sweepAnimator.setRepeatCount(0);
		}
        return true;
    }
	
    /**
     * One ring whose radius and alpha follow its animated progress; the ObjectAnimator drives
     * setProgress through the "progress" property name.
     */
    public class Circle extends AnimatorListenerAdapter {
		
		private float radiusRange;
		private int alphaRange;
		private float alphaOffset;
		private float startRadius;
		public Animator animator;
        public float radius;
        private float progress;
        public int color = ringColor;
        public int alpha;

        @Override
        public void onAnimationEnd(Animator animation) {
        	circles.remove(this);
        	circlePool.add(this);
        	animator.removeAllListeners();
        	animator = null;
        }

        public Circle() {
			reset2();
        }

		/**
		 * Reads maxRadius again so recycled rings follow size changes; alphaRange 96 is the alpha
		 * at progress 0.
		 */
		private void reset2() {
			startRadius = maxRadius;
			alphaOffset = 0f;
			alphaRange = 255-159;
			radiusRange = startRadius - minRadius;
			setProgress(getProgress());
		}

        /**
         * Random point on a circle of this ring's radius centred at (centerX, viewHeight): x spans
         * the ring's width clipped to the view, less the blip size, and y comes from the circle
         * equation. Example: radius 300, centerX 540, width 1080 and ring radius 20 give x in
         * [240, 820), and x 540 gives y = viewHeight - 300. Returns null inside the host photo,
         * whose rect includes the top padding.
         */
        public Point getCurrentPosition() {
            
        	float radius2 = this.radius;
        	int x = (int) (random.nextInt((int) Math.max(1, Math.min(  radius2 * 2 , viewWidth) - targetRingRadius)) + Math.max(0, centerX - radius2));
            double squart = Math.sqrt(Math.pow(radius2, 2) - Math.pow(Math.abs(centerX - x), 2));

            int y = (int) (viewHeight -  squart   );
            if (hostRect.contains(x, y + getPaddingTop())) {
                return null;
            }
            return new Point(x, y);
        }

        public float getProgress() {
            return progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
            // E.g. progress 0.25 gives alpha 72 and a radius a quarter of the way from minRadius
            // to the start radius.
            alpha = (int) (alphaOffset + alphaRange * (1 - progress));
            radius =  minRadius + radiusRange * progress;
            invalidate();
        }
	}
    
    private class ProgressPoint {
        public int x;
        public int y;
        public int alpha;

        public ProgressPoint(int x, int y, int alpha) {
            this.x = x;
            this.y = y;
            this.alpha = alpha;
        }
    }
    
    /**
     * A request for the worker; relayout false keeps the view where it is, true asks for a random
     * free spot.
     */
    private class RelayoutRequest {
        public View view;
        public boolean relayout;

        public RelayoutRequest(View view, boolean relayout) {
            this.view = view;
            this.relayout = relayout;
        }

        @Override
        public String toString() {
            return "RelayoutRequest{" + "view=" + view + ", relayout="
                    + relayout + '}';
        }
    }
    
    /**
     * Result posted back to the UI thread as message 4; showTip is the opposite of the request's
     * relayout flag.
     */
    private class Relayout {
        private View view;
        private Rect rect;
        private boolean showTip;

        public Relayout(View view, Rect rect, boolean showTip) {
            this.view = view;
            this.rect = rect;
            this.showTip = showTip;
        }

        public View getView() {
            return view;
        }

        public Rect getRect() {
            return rect;
        }
    }
    
    // 后台线程：为新加入的头像随机寻找不与已占区域重叠的位置
    public class RelayoutWorker extends Thread {
        private boolean quitRequested = false;

        private RelayoutWorker() {
        }

        /**
         * Interrupting wakes a blocked take(); the exception clears the interrupt flag, so
         * quitRequested is what ends the loop.
         */
        public void quit() {
            quitRequested = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!quitRequested && !isInterrupted()) {
                try {
                    RelayoutRequest request = relayoutQueue.take();
                    View view = request.view;
                    // Views removed from the layout while queued are skipped.
                    if (view.getParent() == null) {
                        continue;
                    }
                    Rect originRect = new Rect();
                    originRect.left = view.getLeft();
                    originRect.right = view.getRight();
                    originRect.top = view.getTop();
                    originRect.bottom = view.getBottom();
                    Rect targetRect = new Rect(originRect);
                    if (request.relayout) {
                        // Offsets range over the width and height left after the view's own size,
                        // keeping the rectangle inside the padding.
                        int widthGap = getWidth() - getPaddingLeft()
                                - getPaddingRight() - originRect.width();
                        int heightGap = getHeight() - getPaddingTop()
                                - getPaddingBottom() - originRect.height();
                        if (widthGap <= 0 || heightGap <= 0) {
                            return;
                        }
                        // Tries random spots with no limit until one lies more than maxDistance
                        // from the centre and misses every occupied area.
                        while (true) {
                            targetRect.set(originRect);
                            int offsetX = random.nextInt(widthGap);
                            int offsetY = random.nextInt(heightGap);
                            targetRect.offset(offsetX, offsetY);
							int distance = distance(centerX,
									centerY,
									targetRect.centerX(),
									targetRect.centerY());
							if (distance > maxDistance) {
								boolean intersects = false;
								for (Rect rect2 : occupiedRects.values()) {
									if (Rect.intersects(rect2, targetRect)) {
										intersects = true;
										break;
									}
								}
								if (!intersects) {
									break;
								}
							}
                        }
                    }
                    // Flag images are not added to occupied areas.
                    if( !(view instanceof ImageView) ){
                    	occupiedRects.put(view, targetRect);
                   }
                    handler.sendMessage(handler.obtainMessage(4, new Relayout(view,
                            targetRect, !request.relayout)));
                } catch (InterruptedException ignore) {
                    // ignore
                }
            }
        }
    }
    
    public int getAvatarCount() {
		return devices.size();
	}
    
    /**
     * A blip that grows from the centre for one second: the fill and ring expand together, the
     * fill stops at targetInnerRadius, and from then on the alpha fades while the ring keeps
     * growing and its stroke thins to 0.
     */
    private class TargetView extends View implements Animator.AnimatorListener{
		
		private int centerY;
		private int centerX;
		private ObjectAnimator animator;
		private Paint fillPaint;
		private Paint strokePaint;
		private int alpha = 255;
		private float progress;
		private float ringRange;
		private float innerRadius;
		private float ringRadius;
		private float strokeWidth = targetStrokeWidth;

		public TargetView(Context context) {
			super(context);
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setColor(android.graphics.Color.WHITE);
			fillPaint.setStyle(Paint.Style.FILL);
			
			strokePaint = new Paint(fillPaint);
			strokePaint.setStyle(Paint.Style.STROKE );
			strokePaint.setStrokeWidth(strokeWidth );
			
			ringRange = targetRingRadius - targetInnerRadius;
			
			setProgress(getProgress());
			
		}
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// A new animator starts each time the blip is attached, so pooled blips replay when
			// addView puts them back.
			animator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f).setDuration(1000);
			animator.addListener(this);
			animator.start();
		}
		public void reset() {
			alpha = 255;
			// alpha is set back first because setProgress only lowers it.
			setProgress(0);
		}
		public float getProgress() {
			return progress;
		}
		public void setProgress(float progress) {
			this.progress = progress;
			innerRadius = targetRingRadius * progress;
			ringRadius = targetRingRadius * progress;
			if (innerRadius > targetInnerRadius ) {
				innerRadius = targetInnerRadius;
				// E.g. ring radius 20 and inner 8: progress 0.7 gives a ring of 14 and alpha (20 -
				// 14) / 12 * 255 = 127.
				alpha = (int) ((targetRingRadius - ringRadius)/ringRange * 255);
			}
			strokeWidth = targetStrokeWidth * (1-progress);
			strokePaint.setStrokeWidth(this.strokeWidth);
			
			strokePaint.setAlpha(alpha);
			fillPaint.setAlpha(alpha);
			
			invalidate();
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			centerX = w/2;
			centerY = h/2;
		}
	    @Override
		protected void onDraw(Canvas canvas) {
			canvas.drawCircle(centerX, centerY, innerRadius, fillPaint);
			canvas.drawCircle(centerX, centerY, ringRadius, strokePaint);
	    }

		@Override
		public void onAnimationStart(Animator animation) {

		}
		@Override
		public void onAnimationEnd(Animator animation) {
		     if(animator!=null) {
                 animator.cancel();
                 animator.removeAllListeners();
                 animator = null;
             }
			// Back to the pool and off the layout once the animation finishes.
			targetPool.add(this);
			RadarView.this.removeView(this);
		}
		@Override
		public void onAnimationCancel(Animator animation) {
			
		}
		@Override
		public void onAnimationRepeat(Animator animation) {
			
		}
		
	}
	@Override
	public final void onTipClick(PopupWindow popupWindow) {
		if( popupAnchor !=null ){
			handleDeviceClick(popupAnchor);
		}
		clearPopup();
	}

}
