/*
 * Builds styled text for task rows and widgets by appending to a SpannableStringBuilder and
 * covering single placeholder characters with ImageSpans, so drawable icons appear inline.
 * buildTaskTitle adds one icon for each attribute a CTask has. convertSpan colours the text
 * between paired markers on each line through setSpanBetweenTokens.
 */
package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.google.api.services.tasks.v1.model.Task;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;

public class TaskSpannableBuilder {

	
	
	/**
	 * Each attribute appends one space and spans only that last character (j - 1 to j) with its
	 * icon, so icons follow the title in a fixed order: priority, repeat, reminder, notes, urgent
	 * flag, photos, map.
	 */
	public static SpannableStringBuilder buildTaskTitle(Context ctx, CTask taskWrap){
		Task task = taskWrap.getTask();
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.clear();
		
		int i, j;
		
		sb.append(task.title);
		sb.append("  ");
		
		i = sb.length();		

		
		if(taskWrap.priLvl > 0){
			sb.append(" ");
			j = sb.length();
			
			
			
			final int[] priorityIconRes = new int[]{
					R.drawable.ic_priority_lo, R.drawable.ic_priority_med, R.drawable.ic_priority_hi,
			};			
			
			
			// Levels 1 to 3 index the array at priLvl - 1, e.g. 2 selects ic_priority_med; a level
			// above 3 still gets the space but no icon.
			if(taskWrap.priLvl > 0 && taskWrap.priLvl <= 3){
				Bitmap priorityBMP = BitmapFactory.decodeResource(ctx.getResources(), priorityIconRes[taskWrap.priLvl - 1]);
				ImageSpan is = new ImageSpan(priorityBMP, ImageSpan.ALIGN_BASELINE);
				sb.setSpan(is, j - 1, j, 0);
			
				
			}
		}
		
		
		
		
		// REPEAT ICON
		if(taskWrap.masterId > 0){
			sb.append(" ");
			j = sb.length();
			
			Bitmap repeatBMP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_repeat);
			ImageSpan is = new ImageSpan(repeatBMP, ImageSpan.ALIGN_BASELINE);
			sb.setSpan(is, j - 1, j, 0);
		}
		
		if(taskWrap.reminderTime > 0){
			sb.append(" ");
			j = sb.length();
			
			Bitmap clockBMP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_clock);
			ImageSpan is = new ImageSpan(clockBMP, ImageSpan.ALIGN_BASELINE);
			sb.setSpan(is, j - 1, j, 0);
		}
		
		if(task.notes != null){
			sb.append(" ");
			j = sb.length();
			
			Bitmap noteBMP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_notes);
			ImageSpan is = new ImageSpan(noteBMP, ImageSpan.ALIGN_BASELINE);
			sb.setSpan(is, j - 1, j, 0);
		}
		

		if(taskWrap.priority){
			sb.append(" ");
			j = sb.length();
			
			Bitmap urgentBMP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_urgent_flag);
			ImageSpan is = new ImageSpan(urgentBMP, ImageSpan.ALIGN_BASELINE);
			sb.setSpan(is, j - 1, j, 0);
		}
		
		// photos must be non-null here, since size() is called on it.
		if(taskWrap.photos.size() > 0){
			sb.append(" ");
			j = sb.length();
			
			Bitmap photoBMP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_photo_flag);
			ImageSpan is = new ImageSpan(photoBMP, ImageSpan.ALIGN_BASELINE);
			sb.setSpan(is, j - 1, j, 0);			
		}
		
		if(taskWrap.map != null){
			sb.append(" ");
			j = sb.length();
			
			Bitmap mapBMP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_map_flag);
			ImageSpan is = new ImageSpan(mapBMP, ImageSpan.ALIGN_BASELINE);
			sb.setSpan(is, j - 1, j, 0);			
		}		
		
		
		return sb;		
	} 

	
	/**
	 * Builds the given text followed by a notes icon.
	 */
	public static SpannableStringBuilder buildWidgetTask(Context ctx, String str){
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.clear();
		sb.append(str);
		// The "X" is only a placeholder the ImageSpan draws over; SPAN_EXCLUSIVE_EXCLUSIVE keeps
		// text inserted at its edges out of the span.
		sb.append("X");							
		Bitmap noteBMP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_notes);
		ImageSpan is = new ImageSpan(noteBMP, ImageSpan.ALIGN_BASELINE);		
		sb.setSpan(is, sb.length() - 1, sb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	/**
	 * The icon comes first; because the span is exclusive at its end, str appended afterwards is
	 * not covered by it.
	 */
	public static SpannableStringBuilder buildTaskWidget2(Context ctx, String str){
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.clear();
		sb.append("X");					
		int j = sb.length();
		
		Bitmap noteBMP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_notes);
		ImageSpan is = new ImageSpan(noteBMP, ImageSpan.ALIGN_BASELINE);		
		sb.setSpan(is, j - 1, j,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.append(str);
		
		return sb;
	} 	
	
public static SpannableStringBuilder buildTaskNote(Context ctx, CTask taskWrap){
	Task task = taskWrap.getTask();
	SpannableStringBuilder sb = new SpannableStringBuilder();
	int j;
	// With no notes the builder stays empty; otherwise the icon covers the leading "X" (0 to 1)
	// and the note text follows.
	if(task.notes != null){
		sb.clear();
		sb.append("X");
		j = sb.length();
		sb.append(task.notes);					
		if(task.notes != null){
			Bitmap noteBMP = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_notes);
			ImageSpan is = new ImageSpan(noteBMP, ImageSpan.ALIGN_BASELINE);
			sb.setSpan(is, j - 1, j,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}				
	}else{
		sb.append("");		
	}
	return sb;
} 	
	

public static SpannableStringBuilder convertSpan(String s) {
	SpannableStringBuilder sb = new SpannableStringBuilder();
	// Each line gets its "\n" back, so the result ends with a newline. Only the first marker type
	// found on a line is styled, checked in the order ##@ (green), ##%, ##^, with ##$ as the
	// fallback.
	String[] line = s.split("\\n");
	
	int greenColor = Color.parseColor("#bed749");
	
	for(int i=0; i < line.length; i++) {
			if (line[i].contains("##@")) {
				sb.append(setSpanBetweenTokens(line[i] + "\n", "##@", new ForegroundColorSpan(greenColor)));
			} else if (line[i].contains("##%")) {
				sb.append(setSpanBetweenTokens(line[i] + "\n", "##%", new ForegroundColorSpan(Color.RED)));
			} else if (line[i].contains("##^")) {
				sb.append(setSpanBetweenTokens(line[i] + "\n", "##^", new ForegroundColorSpan(Color.CYAN)));
			} else {
				sb.append(setSpanBetweenTokens(line[i] + "\n", "##$", new ForegroundColorSpan(Color.RED)));
			}		
	}		
	return sb;
}
public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
	// Start and end refer to the points where the span will apply
	int tokenLength = token.length();
	// If the token is absent, indexOf gives -1 and start becomes tokenLength - 1; the guard still
	// fails because end is then -1 too.
	int start = text.toString().indexOf(token) + tokenLength;
	int end = text.toString().indexOf(token, start);

	if (start > -1 && end > -1) {
		// Copy the spannable string to a mutable spannable string
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		for (CharacterStyle c : cs)
			ssb.setSpan(c, start, end, 0);
		
		// Delete the tokens before and after the span		
		ssb.delete(end, end + tokenLength);
		ssb.delete(start - tokenLength, start);

		text = ssb;
	}
	return text;
}	

	
	
}
