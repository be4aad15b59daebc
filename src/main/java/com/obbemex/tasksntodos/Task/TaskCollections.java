/*
 * Keeps a flat task list that mirrors a tree, where each task's position is its parent id and its
 * sibling id, the task it directly follows, with 0 for first. insertTo moves a task to another
 * index, indent makes a task a child of the sibling before it, and unindent lifts a task beside
 * its parent. Both updatePosition overloads write each change to the TASK table through the static
 * CloudTask.dh, nulling a zero sibling, stamping s_mod_time and marking the row modified. indent
 * and unindent change only the database, not the in-memory fields, so callers must reload to see
 * the result.
 */
package com.obbemex.tasksntodos.Task;

import android.content.ContentValues;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Util.DateUtil;

import java.util.List;

import library.GTree;

public class TaskCollections
{
	/**
	 * Returns false when from equals to, when the target lies inside the source's subtree, or when
	 * an index is out of range. Moving down, say [A,B,C] from 0 to 2: B takes A's old position
	 * (sibling 0), no task follows index 2, so A is placed after C, which gives B,C,A. Moving up
	 * from 2 to 0 gives to_ -1, so A becomes C's follower and C takes A's first place, which gives
	 * C,A,B.
	 */
	public static boolean insertTo( List<CTask> ctasks, int from, int to )
	{
		int fr = from + 1, to_ = to;
		int nextTo = to + 1;
		boolean moved = false;
		CTask sourceTask = null;
		CTask ftask = null;
		CTask firstChild = null;
		CTask targetTask = null;
		CTask follower = null;
		int size = ctasks.size();

		if ( from == to )
		{
			return moved;
		}

		ftask = ctasks.get( from );
		CTask ttask = ctasks.get( to );
		Hold hold = new Hold();
		hold.isChildren = false;
		isIn( hold, ftask.node.getChildren(), ttask.id );
		if ( hold.isChildren )
		{
			return moved;
		}

		if ( from > to )
		{
			nextTo = to;
			to_ = to - 1;
		}

		if ( from > size || to_ > size )
		{
			return moved;
		}

		sourceTask = ctasks.get( from );

		if ( to_ >= 0 )
		{
			targetTask = ctasks.get( to_ );
		}

		// The task after the source must close the gap it leaves. If the next row belongs to
		// another parent, the source's follower is looked up by sibling id instead.
		if ( fr < size )
		{
			firstChild = ctasks.get( fr );
			if ( firstChild.parent != sourceTask.parent )
			{
				firstChild = findFollowers( sourceTask.id, ctasks );
			}
		}

		if ( firstChild != null )
		{
			if ( sourceTask.sibling != 0 )
			{
				firstChild.sibling = sourceTask.sibling;
				firstChild.parent = sourceTask.parent;
				updatePosition( firstChild.parent, firstChild.sibling, firstChild.id );
			}
			else
			{
				firstChild.sibling = 0;
				firstChild.parent = sourceTask.parent;
				updatePosition( firstChild.parent, firstChild.sibling, firstChild.id );
			}
		}

		if ( to_ < 0 )
		{
			follower = ctasks.get( 0 );
		}
		else
		{
			if ( nextTo < size )
			{
				follower = ctasks.get( nextTo );
			}
		}

		if ( follower != null )
		{
			if ( follower.sibling != 0 )
			{
				sourceTask.sibling = follower.sibling;
				sourceTask.parent = follower.parent;
				follower.sibling = sourceTask.id;

				updatePosition( sourceTask.parent, sourceTask.sibling, sourceTask.id );
				updatePosition( follower.sibling, follower.id );
			}
			else
			{
				sourceTask.sibling = 0;
				sourceTask.parent = follower.parent;
				follower.sibling = sourceTask.id;

				updatePosition( sourceTask.parent, sourceTask.sibling, sourceTask.id );
				updatePosition( follower.sibling, follower.id );
			}
		}
		else
		{
			// This branch runs only when no follower was found, which means to_ is 0 or more, so
			// targetTask is set here.
			sourceTask.sibling = targetTask.id;
			sourceTask.parent = targetTask.parent;
			updatePosition( sourceTask.parent, sourceTask.sibling, sourceTask.id );
		}
		moved = true;

		return moved;
	}

	/**
	 * Searches the whole subtree depth-first. The break ends only the current level's loop, but
	 * once the flag is set it stays true.
	 */
	public static void isIn( Hold hold, List<GTree<CTask>> gtasks, long id )
	{
		for ( GTree<CTask> t : gtasks )
		{
			if ( t.data.id == id )
			{
				hold.isChildren = true;
				break;
			}
			if ( t.hasChildren() )
			{
				isIn( hold, t.getChildren(), id );
			}
		}
	}

	/**
	 * A mutable result holder, so that recursive calls to isIn can report a match to the caller.
	 */
	public static class Hold
	{
		public boolean isChildren;
	}

	/**
	 * Changes only the sibling column and leaves the parent untouched.
	 */
	private static void updatePosition( long sibling, long id )
	{
		ContentValues cv = new ContentValues();

		if ( sibling == 0 )
		{
			cv.putNull( "local_sibling_id" );
		}
		else
		{
			cv.put( "local_sibling_id", sibling );
		}

		cv.put( "s_mod_time", DateUtil.RFC3339Now() );
		cv.put( "_status", DAO.STATUS_MODIFIED );
		CloudTask.dh.updateTable( "TASK", cv, "_id = " + id );
	}

	private static void updatePosition( long parent, long sibling, long id )
	{
		ContentValues cv = new ContentValues();

		cv.put( "local_parent_id", parent );
		if ( sibling == 0 )
		{
			cv.putNull( "local_sibling_id" );
		}
		else
		{
			cv.put( "local_sibling_id", sibling );
		}

		cv.put( "s_mod_time", DateUtil.RFC3339Now() );
		cv.put( "_status", DAO.STATUS_MODIFIED );
		CloudTask.dh.updateTable( "TASK", cv, "_id = " + id );
	}

	/**
	 * Does nothing when flow already sits directly under lid. Otherwise flow moves up beside its
	 * old parent, right after it, and the parent's former follower now follows flow. Flow's own
	 * follower under the old parent now follows flow's sibling. The parent must be present in tasks.
	 */
	public static void unindent( long lid, CTask flow, List<CTask> tasks )
	{
		CTask ftask = null;

		if ( flow.parent != lid )
		{
			ftask = findId( flow.parent, tasks );
			CTask follower = findFollowers( ftask.id, tasks );
			CTask flowFollower = findFollowers( flow.id, tasks );

			// Flow takes its old parent's parent and is placed directly after the old parent.
			updatePosition( ftask.parent, ftask.id, flow.id );

			if ( follower != null )
			{
				updatePosition( flow.id, follower.id );
			}
			if ( flowFollower != null )
			{
				// flow.sibling is still the in-memory value from before the move, so flow's old
				// follower inherits flow's previous position.
				updatePosition( flow.sibling, flowFollower.id );
			}
		}
	}

	/**
	 * Makes flow the last child of the task it follows. If that task has children, flow goes after
	 * the last one; otherwise it becomes the first child with sibling 0. Nothing happens when flow
	 * is first among its siblings or when the sibling task or its node cannot be found.
	 */
	public static void indent( CTask flow, List<CTask> tasks )
	{
		long sibling = 0;
		CTask follower = null;

		if ( flow.sibling != 0 )
		{
			sibling = flow.sibling;

			CTask sibTask = findId( sibling, tasks );

			if ( sibTask != null && sibTask.node != null )
			{
				if ( sibTask.node.hasChildren() )
				{
					List<GTree<CTask>> siblingChilds = sibTask.node.getChildren();
					GTree<CTask> node = siblingChilds.get( siblingChilds.size() - 1 );
					CTask data = node.getData();
					sibling = data.id;
				}
				else
				{
					sibling = 0;
				}

				follower = findFollowers( flow.id, tasks );
				if ( follower != null )
				{
					// The task that followed flow now follows flow's former sibling, which fills
					// the gap.
					updatePosition( sibTask.id, follower.id );
				}
				updatePosition( flow.sibling, sibling, flow.id );
			}
		}
	}

	/**
	 * Returns the first task whose sibling is id, meaning the one placed right after it, or null.
	 */
	public static CTask findFollowers( long id, List<CTask> tasks )
	{
		for ( CTask task : tasks )
		{
			if ( task.sibling == id )
			{
				return task;
			}
		}
		return null;
	}

	public static CTask findId( long id, List<CTask> tasks )
	{
		for ( CTask task : tasks )
		{
			if ( task.id == id )
			{
				return task;
			}
		}
		return null;
	}
}
