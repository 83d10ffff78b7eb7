package com.weldario.app.unit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Edit box that turns typed words into tags. The text holds each tag followed by a space, drawn
 * as a rounded chip, then the word being typed. A word becomes a tag when a separator is typed
 * (comma, new line, and space unless tags with spaces are enabled) or when editing is finished
 * with the keyboard's done key. Deleting into a chip removes that tag.
 */
public class TagsEditText extends EditText {
	private final List<String> mTags = new ArrayList<String>();
	private TagsEditListener mListener;
	private boolean mTagsWithSpaces;
	private boolean mUpdating;

	public interface TagsEditListener {
		void onTagsChanged(Collection<String> tags);

		void onEditingFinished();
	}

	public TagsEditText(Context context) {
		this(context, null);
	}

	public TagsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Makes the keyboard show a done key, which the editor action listener below relies on.
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// render() calls setText, which comes back here; the flag stops that loop.
				if (!mUpdating) {
					update(false);
				}
			}
		});
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					update(true);
					if (mListener != null) {
						mListener.onEditingFinished();
					}
					return true;
				}
				return false;
			}
		});
	}

	public void setTagsListener(TagsEditListener listener) {
		mListener = listener;
	}

	/** With true, a space no longer ends a tag; only comma, new line or done do. */
	public void setTagsWithSpacesEnabled(boolean enabled) {
		mTagsWithSpaces = enabled;
	}

	/** Replaces the tags; the word being typed stays. Does not call the listener. */
	public void setTags(String[] tags) {
		mTags.clear();
		for (String tag : tags) {
			addTag(tag);
		}
		render(typedText(getText()));
	}

	private void addTag(String tag) {
		// Tags are trimmed; blank and repeated tags are dropped, and the first occurrence keeps
		// its place.
		tag = tag.trim();
		if (!tag.isEmpty() && !mTags.contains(tag)) {
			mTags.add(tag);
		}
	}

	/**
	 * Re-reads the text after an edit: keeps the intact chips, moves finished words into tags
	 * (all typed text when finish is true) and redraws if anything changed.
	 */
	private void update(boolean finish) {
		Editable text = getText();
		List<String> kept = new ArrayList<String>();
		for (TagSpan span : sortedSpans(text)) {
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			// A chip stays only if its span still covers exactly "tag ". Backspacing into it
			// shrinks the span, so the tag is dropped, and its leftover letters, still inside the
			// span, are not kept as typed text.
			if (text.subSequence(start, end).toString().equals(span.tag + " ")) {
				kept.add(span.tag);
			}
		}
		String typed = typedText(text);
		// Both the ASCII and the full-width comma separate tags.
		String separators = mTagsWithSpaces ? "[,，\\n]" : "[,，\\n ]";
		// Limit -1 keeps trailing empty strings, so the last element is always the unfinished
		// word: "a,b," gives tags a and b and rest "", and "ab" gives no tag and rest "ab".
		String[] words = typed.split(separators, -1);
		List<String> before = new ArrayList<String>(mTags);
		mTags.clear();
		for (String tag : kept) {
			addTag(tag);
		}
		// On done the last word becomes a tag too.
		int last = finish ? words.length : words.length - 1;
		for (int i = 0; i < last; i++) {
			addTag(words[i]);
		}
		String rest = finish ? "" : words[words.length - 1];
		// Re-renders only on a change, because rendering moves the cursor to the end. The listener
		// fires only when the tag list, order included, differs.
		if (!before.equals(mTags) || !rest.equals(typed)) {
			render(rest);
			if (!before.equals(mTags) && mListener != null) {
				mListener.onTagsChanged(new ArrayList<String>(mTags));
			}
		}
	}

	/** The text outside all chips, including the remains of broken chips' neighbours. */
	private String typedText(Editable text) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (TagSpan span : sortedSpans(text)) {
			int start = text.getSpanStart(span);
			if (start > pos) {
				sb.append(text.subSequence(pos, start));
			}
			// max keeps overlapping spans from pulling pos backwards.
			pos = Math.max(pos, text.getSpanEnd(span));
		}
		if (pos < text.length()) {
			sb.append(text.subSequence(pos, text.length()));
		}
		return sb.toString();
	}

	private TagSpan[] sortedSpans(final Editable text) {
		TagSpan[] spans = text.getSpans(0, text.length(), TagSpan.class);
		// Sorted by start so the typed pieces are gathered in text order.
		Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
		return spans;
	}

	private void render(String typed) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (String tag : mTags) {
			int start = sb.length();
			sb.append(tag).append(' ');
			// Exclusive at both ends: text typed at a chip's edge stays outside the span and so
			// counts as typed text.
			sb.setSpan(new TagSpan(tag), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		sb.append(typed);
		mUpdating = true;
		setText(sb);
		setSelection(sb.length());
		mUpdating = false;
	}

	/** Draws "tag " as a chip. */
	private class TagSpan extends ReplacementSpan {
		final String tag;
		private final float pad = 8 * getResources().getDisplayMetrics().density;

		TagSpan(String tag) {
			this.tag = tag;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			// Measures the tag, not the span's text "tag ". That gives two pads for the chip and a
			// third as the gap after it.
			return (int) (paint.measureText(tag) + pad * 3);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
				int bottom, Paint paint) {
			int color = paint.getColor();
			float width = paint.measureText(tag) + pad * 2;
			paint.setColor(Color.parseColor("#E6F7F7"));
			canvas.drawRoundRect(new RectF(x, top + 2, x + width, bottom - 2), pad, pad, paint);
			paint.setColor(Color.parseColor("#36C6C8"));
			canvas.drawText(tag, x + pad, y, paint);
			// The paint is shared with the rest of the text, so its colour is restored.
			paint.setColor(color);
		}
	}
}
