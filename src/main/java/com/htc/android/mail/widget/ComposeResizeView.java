/*
 * Shows an image in an overlay with a handle at each corner of a rect, and lets the user drag a
 * corner to resize it at a fixed aspect ratio. bindResizeView must run first. It stores the
 * caller's rect, which is later moved and resized in place, decodes a downsampled bitmap of the
 * image file, and shifts the rect while scrolling the web view and scroll view to it. On each
 * gesture, hitTestHandle picks a corner on ACTION_DOWN, each ACTION_MOVE moves that corner, and on
 * release commitResize pushes the new width and height to the web view. dismiss ends the session,
 * keeping or reverting the size, and recycles the bitmap.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.android.mail.ComposeWebView;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.ListItemUtil;

public class ComposeResizeView extends View {

	/**
	 * Called from dismiss with true when the current size is kept (Back key or dismiss(true)) and
	 * false when originalRect was restored.
	 */
	public interface OnResizeListener {
		public void onResize(boolean committed);
	}

	/**
	 * Which corner a drag moves; NO_POINT means the touch started outside every handle band, so
	 * moves leave rect unchanged.
	 */
	public enum HandlePosition {
		NO_POINT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
	}

	private int handleSize = Integer.MIN_VALUE; // px
	private int minSize = Integer.MIN_VALUE; // px

	private FrameLayout container = null;
	ComposeWebView webView = null;
	ComposeScrollView scrollView;
	/**
	 * Same object the caller passed to bindResizeView; updateRectAndJump and drags change its
	 * fields in place, and dismiss(false) swaps it for originalRect.
	 */
	Rect rect = null;

	private Bitmap contentBitmap = null;

	private Bitmap handleBitmap = null;
	private int handleHalfHeight = 0;
	private int handleHalfWidth = 0;

	private Paint fillPaint;
	private Paint borderPaint;
	private int strokeWidth;

	/**
	 * Key passed to the web view's setImageSize and notifyImageResized to name the image being
	 * resized.
	 */
	private String webViewKey = null;

	private HandlePosition dragPoint = HandlePosition.NO_POINT;

	/**
	 * Copy taken at bind time, so cancelling restores the starting size even though rect itself
	 * has been changed.
	 */
	private Rect originalRect = null;

	/**
	 * Width over height of the rect at bind time; each drag keeps width about equal to height
	 * times this value, within int rounding.
	 */
	private float aspectRatio;
	/**
	 * Half-width in px of the band around each edge that hitTestHandle accepts as grabbing a
	 * corner.
	 */
	private final int touchSlop = 50;
	private final Handler handler;

	private OnResizeListener resizeListener;

	// only resized after committed, not immediately when resizing on Dragging
	private boolean dragged = false;

	public ComposeResizeView(final Context context) {
		super(context);
		aspectRatio = 0.0f;
		strokeWidth = 6;
		handler = new ResizeHandler(this);
		initSizes();
	}

	public ComposeResizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		aspectRatio = 0.0f;
		strokeWidth = 6;
		handler = new ResizeHandler(this);
		initSizes();
	}

	private void initSizes() {
		// With a 1080 px wide screen handleSize is 1620 and minSize 90; handleSize sets the outer
		// limits a corner can be dragged to, and minSize is the height a drag must stay above.
		handleSize = (int) (1.5 * ListItemUtil.getScreenWidth(getContext()));
		minSize = ListItemUtil.getScreenWidth(getContext()) / 12;
	}

	public void bindResizeView(Rect rect, ComposeWebView editableWebView, ComposeScrollView scrollView, FrameLayout container, String inlineResId,
			String absPath) {

		if (DebugFlags.debugLog) {
			Logger.log("ComposeResizeView", "bindResizeView>" + rect + ", " + editableWebView + ", " + scrollView + ", " + inlineResId);
		}

		if (DebugFlags.privateLog) {
			Logger.log("ComposeResizeView", "bindResizeView> path: " + absPath);
		}

		// The copy serves dismiss(false); the caller's own rect object is then kept and mutated.
		originalRect = new Rect(rect);
		this.rect = rect;
		// For example a 400 by 300 rect gives 1.333.
		aspectRatio = (float) this.rect.width() / this.rect.height();

		BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
		// First pass only reads the image dimensions without allocating pixels.
		bitmapOption.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(absPath, bitmapOption);
		int imageWidth = Math.max(bitmapOption.outWidth, bitmapOption.outHeight);
		// Integer division: a 3000 px longest side on a 1080 px screen gives 2, so the image
		// decodes at half size; an image no wider than the screen gives 0 and keeps the default
		// sample size.
		int scale = imageWidth / ListItemUtil.getScreenWidth(getContext());

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		if (scale > 0) {
			decodeOptions.inSampleSize = scale;
		}
		decodeOptions.inMutable = true;
		contentBitmap = BitmapFactory.decodeFile(absPath, decodeOptions);

		this.container = container;
		this.scrollView = scrollView;
		this.webView = editableWebView;
		this.webViewKey = inlineResId;

		handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.effect_button);
		// Half sizes offset each handle bitmap from its corner in onDraw.
		handleHalfHeight = handleBitmap.getHeight() / 2;
		handleHalfWidth = handleBitmap.getWidth() / 2;

		fillPaint = new Paint();
		borderPaint = new Paint();
		borderPaint.setColor(ListItemUtil.getHighlightBackgroundColor(getContext()));
		borderPaint.setStrokeWidth(strokeWidth);

		// Runs last because it reads container, scrollView and webView assigned above.
		updateRectAndJump();
	}

	/**
	 * Shifts rect by the web view's scroll and then scrolls so the image top lands one margin
	 * below the top. h and w are the image's content offsets, floored at 0; w becomes 0 when the
	 * right edge fits inside the container, so the web view returns to its left edge.
	 */
	final void updateRectAndJump() {
		if (webView != null && rect != null) {
			if (DebugFlags.debugLog) {
				Logger.log("ComposeResizeView", "updateRectAndJump> DrawRect1: " + rect.bottom + ", " + rect.top + ", " + rect.right + ", " + rect.left);
			}

			int wScrollX = webView.getScrollX();
			int wScrollY = webView.getScrollY();
			int wHeightBefore = webView.getHeight();

			int h = rect.top + wScrollY < 0 ? 0 : rect.top + wScrollY;
			int w = rect.left + wScrollX < 0 ? 0 : rect.left + wScrollX;
			if (rect.right + webView.getScrollX() <= container.getRight()) {// width not exceeding display
				w = 0;
			}

            // When rect.top + wScrollY is not negative, h equals that sum, so the new top is
            // exactly the margin; likewise left becomes 0 when w came from rect.left. Example: top
            // 200, scrollY 0, margin 16 gives h 200 and a new top of 16.
            rect.bottom += wScrollY - h + ListItemUtil.getMarginM(getContext());
            rect.top += wScrollY - h + ListItemUtil.getMarginM(getContext());
			rect.right += wScrollX - w;
			rect.left += wScrollX - w;

			// Continuing the example, y = container.getTop() + 184; it is handed to a
			// ScrollToRunnable posted on the scroll view 50 ms later, not applied now.
			int y = container.getTop() + h - ListItemUtil.getMarginM(getContext());
			scrollView.postDelayed(new ScrollToRunnable(this,y), 50);
			
			webView.scrollTo(w, 0);

			if (DebugFlags.debugLog) {
				Logger.log("ComposeResizeView", "updateRectAndJump> WebView: " + wScrollX + ", " + wScrollY + ", " + wHeightBefore + ", " + webView.getHeight());
				Logger.log("ComposeResizeView", "updateRectAndJump> ScrollView: " + y + ", " + w + ", " + h + ", " + scrollView.getChildAt(0).getHeight() + ", " + scrollView.getHeight() + ", " + container.getTop());
				Logger.log("ComposeResizeView", "updateRectAndJump> DrawRect2: " + rect.bottom + ", " + rect.top + ", " + rect.right + ", " + rect.left);
			}
		} else {
			Logger.log("ComposeResizeView", "updateRectAndJump> mEditableWebView = null || mDrawRect == null");
		}
	}

	public void setOnResizeListener(OnResizeListener l) {
		resizeListener = l;
	}

	protected void onDraw(Canvas canvas) {
		// Reached when drawn before bindResizeView or after dismiss recycled the bitmap.
		if (rect == null || contentBitmap == null || fillPaint == null || borderPaint == null) {
			Logger.log("ComposeResizeView", "onDraw> ResizeView draw when null, " + rect + ", " + contentBitmap + ", " + fillPaint + ", " + borderPaint);
		} else {
			// Dims the whole view with translucent black, then draws the image scaled into rect
			// under a clip so it does not spill past the rect.
			canvas.drawColor(0x66000000);
			canvas.save();
			canvas.clipRect(rect);
			canvas.drawRect(rect, fillPaint);
			canvas.drawBitmap(contentBitmap, null, rect, fillPaint);
			canvas.restore();
			// Border lines and the four handle bitmaps come after restore so they can extend
			// outside the clip.
			canvas.drawLine(rect.left, rect.top, rect.right, rect.top, borderPaint);
			canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, borderPaint);
			canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, borderPaint);
			canvas.drawLine(rect.right, rect.bottom, rect.left, rect.bottom, borderPaint);
			canvas.drawBitmap(handleBitmap, rect.left - handleHalfHeight, rect.top - handleHalfWidth, fillPaint);
			canvas.drawBitmap(handleBitmap, rect.left - handleHalfHeight, rect.bottom - handleHalfWidth, fillPaint);
			canvas.drawBitmap(handleBitmap, rect.right - handleHalfHeight, rect.top - handleHalfWidth, fillPaint);
			canvas.drawBitmap(handleBitmap, rect.right - handleHalfHeight, rect.bottom - handleHalfWidth, fillPaint);
		}
		super.onDraw(canvas);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Back on release keeps the current size through dismiss(true) instead of reverting it;
		// other keys get the default handling.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
			dismiss(true);
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * Consumes every event once bound; returns false before bindResizeView or after dismiss
	 * cleared webView. Moves resize rect live, but the web view only learns the size on ACTION_UP,
	 * and only if some move passed the minSize check.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (rect == null || webView == null) {
			return false;
		} else {

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragged = false;
					dragPoint = hitTestHandle(event);
					break;

				case MotionEvent.ACTION_MOVE: {
					float mX = event.getX();
					float mY = event.getY();

					switch (dragPoint) {
						case NO_POINT:
							break;
						// Bottom-right corner stays fixed. tempW/tempH is the shape the finger
						// asks for: wider than aspectRatio lets x drive, clamped to [tempL,
						// right], with y derived through the ratio; otherwise y drives. If
						// clamping the derived value changes it, the driving value is recomputed
						// from it. Example: rect (100,100)-(500,400), ratio 1.333, finger
						// (200,250): 300/150 = 2, x 200, y = 400 - 300/1.333 = 175, so rect
						// becomes (200,175)-(500,400).
						case TOP_LEFT: {

							float tempL = rect.left - handleSize;
							float tempM = rect.bottom - handleSize / aspectRatio;
							float tempS;
							float tempX;
							float tempY;
							float tempH = rect.bottom - mY;
							float tempW = rect.right - mX;

							if (tempW / tempH > aspectRatio) {

								tempS = clamp(rect.right, tempL, mX);
								tempY = mapRightXToBottomY(tempS);
								tempX = clamp(rect.bottom, tempM, tempY);
								if (tempX != tempY) {
									tempS = mapBottomYToRightX(tempX);
								} else {
									tempX = tempY;
								}
							} else {
								tempX = clamp(rect.bottom, tempM, mY);
								tempY = mapBottomYToRightX(tempX);
								tempS = clamp(rect.right, tempL, tempY);
								if (tempS != tempY) {
									tempX = mapRightXToBottomY(tempS);
								} else {
									tempS = tempY;
								}
							}

							// Applied only if the resulting height exceeds minSize; otherwise the
							// move is dropped and rect keeps its last accepted size.
							if ((rect.bottom - tempX) > minSize) {
								rect.left = (int) tempS;
								rect.top = (int) tempX;
								dragged = true;
							}

							if (DebugFlags.debugLog) {
								Logger.log("ComposeResizeView", "TOP_LEFT >" + rect.bottom + ", " + rect.bottom + ", " + tempX);
							}
						}
							break;
						// Same scheme with the bottom-left corner fixed: the new right edge is
						// capped from above and the top clamped between tempM and bottom.
						case TOP_RIGHT: {
							float tempL = rect.left + handleSize;
							float tempM = rect.bottom - handleSize / aspectRatio;
							float tempS;
							float tempX;
							float tempY;
							float tempH = rect.bottom - mY;
							float tempW = mX - rect.left;

							if (tempW / tempH > aspectRatio) {
								tempS = Math.min(mX, handleSize);
								tempY = mapLeftXToBottomY(tempS);
								tempX = clamp(rect.bottom, tempM, tempY);
								if (tempX != tempY) {
									tempS = mapBottomYToLeftX(tempX);
								} else {
									tempX = tempY;
								}
							} else {
								tempX = clamp(rect.bottom, tempM, mY);
								tempY = mapBottomYToLeftX(tempX);
								tempS = Math.min(tempY, tempL);
								if (tempS != tempY) {
									tempX = mapLeftXToBottomY(tempS);
								} else {
									tempS = tempY;
								}
							}

							if ((rect.bottom - tempX) > minSize) {
								rect.right = (int) tempS;
								rect.top = (int) tempX;
								dragged = true;
							}

							if (DebugFlags.debugLog) {
								Logger.log("ComposeResizeView", "TOP_RIGHT >" + rect.top + ", " + rect.bottom + ", " + tempX);
							}
						}
						break;
						// Top-right corner fixed: the new left edge is clamped to [tempL, right]
						// and the new bottom capped at tempM.
						case BOTTOM_LEFT: {
							float tempL = rect.left - handleSize;
							float tempM = handleSize / aspectRatio + rect.top;
							float tempS;
							float tempX;
							float tempY;
							float tempH = mY - rect.top;
							float tempW = rect.right - mX;
							if (tempW / tempH > aspectRatio) {
								tempS = clamp(rect.right, tempL, mX);
								tempY = mapRightXToTopY(tempS);
								tempX = Math.min(tempM, tempY);
								if (tempX != tempY) {
									tempS = mapYToRightX(tempX);
								} else {
									tempX = tempY;
								}
							} else {
								tempX = Math.min(tempM, mY);
								tempY = mapYToRightX(tempX);
								tempS = clamp(rect.right, tempL, tempY);
								if (tempS != tempY) {
									tempX = mapRightXToTopY(tempS);
								} else {
									tempS = tempY;
								}
							}

							if (tempX - rect.top > minSize) {
								rect.left = (int) tempS;
								rect.bottom = (int) tempX;
								dragged = true;
							}

							if (DebugFlags.debugLog) {
								Logger.log("ComposeResizeView", "BOTTOM_LEFT >" + rect.top + ", " + rect.bottom + ", " + tempX);
							}
						}
						break;
						// Top-left corner fixed: right is capped at left + handleSize and bottom
						// at top + handleSize / aspectRatio, so width stays at most handleSize.
						case BOTTOM_RIGHT: {

							float tempL = rect.left + handleSize;
							float tempM = rect.top + handleSize / aspectRatio;
							float tempS;
							float tempX;
							float tempY;
							float tempH = mY - rect.top;
							float tempW = mX - rect.left;

							if (tempW / tempH > aspectRatio) {
								tempS = Math.min(mX, tempL);
								tempY = mapXToTopY(tempS);
								tempX = Math.min(tempY, tempM);
								if (tempX != tempY) {
									tempS = mapYToLeftX(tempX);
								} else {
									tempX = tempY;
								}
							} else {
								tempX = Math.min(mY, tempM);
								tempY = mapYToLeftX(tempX);
								tempS = Math.min(tempY, tempL);
								if (tempS != tempY) {
									tempX = mapXToTopY(tempS);
								} else {
									tempS = tempY;
								}
							}
							if (tempX - rect.top > minSize) {
								rect.right = (int) tempS;
								rect.bottom = (int) tempX;
								dragged = true;
							}

							if (DebugFlags.debugLog) {
								Logger.log("ComposeResizeView", "BOTTOM_RIGHT >" + rect.top + ", " + rect.bottom + ", " + tempX);
							}
						}
						break;
					}

					// Redraws after every move, even with NO_POINT.
					invalidate();
					break;
				}

				case MotionEvent.ACTION_UP:
					// A tap or a drag whose moves all failed the minSize check commits nothing.
					if (dragged) {
						commitResize();
					}
					break;

				default:
					break;
			}
			return true;
		}
	}

	// Limits value to the range [g, l]
	private float clamp(float l, float g, float value) {
		return value > l ? l : (value < g ? g : value);
	}

	/**
	 * Checks, in order, the bands within touchSlop of the bottom edge, the top edge, the right
	 * edge and the left edge; the first band hit decides, and the rect's midline picks the corner.
	 * On a rect shorter than 2 × touchSlop the bottom band therefore wins. Example: rect
	 * (100,100)-(500,400), touch (480,390) is in the bottom band right of x 300, giving
	 * BOTTOM_RIGHT; touch (110,250) only hits the left band at y ≤ 250, giving TOP_LEFT.
	 */
	private HandlePosition hitTestHandle(MotionEvent event) {
		HandlePosition pos = ComposeResizeView.HandlePosition.NO_POINT;

		int middleWidth = 0;
		int middleHeight = 0;
		float x = event.getX();
		float y = event.getY();

		middleWidth = (int) ((rect.right + rect.left) / 2.0f);
		middleHeight = (int) ((rect.top + rect.bottom) / 2.0f);

		if (y < rect.bottom + touchSlop && y > rect.bottom - touchSlop) {
			if (x < rect.right + touchSlop && x >= middleWidth) {
				pos = ComposeResizeView.HandlePosition.BOTTOM_RIGHT;
			} else if (x < middleWidth && x > rect.left - touchSlop) {
				pos = ComposeResizeView.HandlePosition.BOTTOM_LEFT;
			}
		} else if (y < rect.top + touchSlop && y > rect.top - touchSlop) {
			if (x < rect.right + touchSlop && x >= middleWidth) {
				pos = ComposeResizeView.HandlePosition.TOP_RIGHT;
			} else if (x < middleWidth && x > rect.left - touchSlop) {
				pos = ComposeResizeView.HandlePosition.TOP_LEFT;
			}
		} else if (x < rect.right + touchSlop && x > rect.right - touchSlop) {
			if (y > rect.top - touchSlop && y <= middleHeight) {
				pos = ComposeResizeView.HandlePosition.TOP_RIGHT;
			} else if (y > middleHeight && y < rect.bottom + touchSlop) {
				pos = ComposeResizeView.HandlePosition.BOTTOM_RIGHT;
			}
		} else if (x < rect.left + touchSlop && x > rect.left - touchSlop) {
			if (y > rect.top - touchSlop && y <= middleHeight) {
				pos = ComposeResizeView.HandlePosition.TOP_LEFT;
			} else if (y > middleHeight && y < rect.bottom + touchSlop) {
				pos = ComposeResizeView.HandlePosition.BOTTOM_LEFT;
			}
		} else {
			pos = ComposeResizeView.HandlePosition.NO_POINT;
		}

		return pos;
	}

	/**
	 * Hides the view and ends the session; false restores originalRect. If bound, the final size
	 * goes to the web view and the listener, and the web view scrolls so the right edge is inside
	 * the container: right 900, scrollX 0, container right 720 scrolls to 180, otherwise to 0.
	 * Clearing webView makes later touches and commitResize do nothing.
	 */
	public void dismiss(boolean resized) {
		this.setVisibility(View.GONE);
		if (webView != null) {
			if (!resized) {
				rect = originalRect;
			}
			webView.setImageSize(webViewKey, rect.width(), rect.height());

			if (resizeListener != null) {
				resizeListener.onResize(resized);
			}

			int rw = rect.right + webView.getScrollX();
			int w = 0;
			if (rw > container.getRight()) {
				w = rw - container.getRight();
			}

			webView.scrollTo(w, 0);
			webView = null;
		}

		if (contentBitmap != null) {
			contentBitmap.recycle();
			contentBitmap = null;
		}
	}

	/**
	 * Each helper maps one coordinate of the dragged corner to the other so the rect keeps
	 * aspectRatio while the opposite corner, read from the current rect, stays fixed; mapYToLeftX,
	 * for instance, gives the right edge for a bottom y with the top-left fixed.
	 */
	private float mapYToLeftX(float y) {
		return (rect.left + (y - rect.top) * aspectRatio);
	}

	private float mapYToRightX(float y) {
		return (rect.right - (y - rect.top) * aspectRatio);
	}

	private float mapBottomYToLeftX(float y) {
		return (rect.left + (rect.bottom - y) * aspectRatio);
	}

	private float mapBottomYToRightX(float y) {
		return (rect.right - (rect.bottom - y) * aspectRatio);
	}

	private float mapXToTopY(float x) {
		return (rect.top + (x - rect.left) / aspectRatio);
	}

	private float mapRightXToTopY(float x) {
		return (rect.top + (rect.right - x) / aspectRatio);
	}

	private float mapLeftXToBottomY(float x) {
		return (rect.bottom - (x - rect.left) / aspectRatio);
	}

	private float mapRightXToBottomY(float x) {
		return (rect.bottom - (rect.right - x) / aspectRatio);
	}

	/**
	 * Writes the current rect size to the web view, then calls notifyImageResized with a message
	 * obtained from the ResizeHandler; does nothing after dismiss.
	 */
	public void commitResize() {
		if (webView != null) {

			webView.setImageSize(webViewKey, rect.width(), rect.height());
			webView.notifyImageResized(webViewKey, handler.obtainMessage());
		}
	}
}
