/*
 * Mutable task record holding local fields (ids, title, notes, due date, order, completion)
 * alongside string fields such as googleTaskId, etag and updated and the deleteFlag and updateFlag
 * markers. Every field is public and compared by equals and hashCode, so two tasks are equal only
 * when all eighteen fields match, and clone gives a shallow field-by-field copy.
 */
package app.ui;

public class Task2 implements Cloneable {
    /**
     * These ten fields get false or null from their initializers, which run before the constructor
     * body sets the other eight.
     */
    public boolean hidden = false;
    public String googleTaskId = null;
    public String kind = null;
    public String selfLink = null;
    public String etag = null;
    public String updated = null;
    public String completionDate = null;
    /** true:delete false:not delete */
    public boolean deleteFlag = false;
    /** true:update false:not update */
    public boolean updateFlag = false;
    public String position = null;

    public long taskId;
    public boolean completed;
    public String title;
    public boolean hasDueDate;
    public long dueDate;
    public long listId;
    public String notes;
    public int order;

    public Task2() {
        // taskId, dueDate, listId and order start at -1 and the booleans start false; title and
        // notes stay null until setTitle, setNotes or a direct assignment.
        taskId = -1;
        completed = false;
        title = null;
        hasDueDate = false;
        dueDate = -1;
        listId = -1;
        notes = null;
        order = -1;
    }

    public void setTitle(String s) {
        this.title = s;
    }
    
    public void setNotes(String s) {
        this.notes = s;
    }

 	@Override
	public final Object clone() {
		Object obj = null;
		try {
			// Object.clone copies each field; the String fields point to the same immutable
			// strings, so reassigning a field on the copy never alters the original.
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached: this class implements Cloneable
		}
		return obj;
 	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
		    return true;
		} else if (obj == null) {
		    return false;
		} else if (getClass() != obj.getClass()) {
		    return false;
		}
		Task2 task = (Task2) obj;
		// Each String field is compared null-safely: two nulls match, null against non-null does
		// not.
		if (this.completionDate == null) {
		    if (task.completionDate != null) {
		        return false;
		    }
		} else if (!this.completionDate.equals(task.completionDate)) {
		    return false;
		}
		if (this.completed != task.completed) {
		    return false;
		}
		if (this.deleteFlag != task.deleteFlag) {
		    return false;
		}
		if (this.dueDate != task.dueDate) {
		    return false;
		}
		if (this.etag == null) {
		    if (task.etag != null) {
		        return false;
		    }
		} else if (!this.etag.equals(task.etag)) {
		    return false;
		}
		if (this.googleTaskId == null) {
		    if (task.googleTaskId != null) {
		        return false;
		    }
		} else if (!this.googleTaskId.equals(task.googleTaskId)) {
		    return false;
		}
		if (this.hasDueDate != task.hasDueDate) {
		    return false;
		}
		if (this.hidden != task.hidden) {
		    return false;
		}
		if (this.kind == null) {
		    if (task.kind != null) {
		        return false;
		    }
		} else if (!this.kind.equals(task.kind)) {
		    return false;
		}
		if (this.listId != task.listId) {
		    return false;
		}
		if (this.notes == null) {
		    if (task.notes != null) {
		        return false;
		    }
		} else if (!this.notes.equals(task.notes)) {
		    return false;
		}
		if (this.order != task.order) {
		    return false;
		}
		if (this.position == null) {
		    if (task.position != null) {
		        return false;
		    }
		} else if (!this.position.equals(task.position)) {
		    return false;
		}
		if (this.selfLink == null) {
		    if (task.selfLink != null) {
		        return false;
		    }
		} else if (!this.selfLink.equals(task.selfLink)) {
		    return false;
		}
		if (this.taskId != task.taskId) {
		    return false;
		}
		if (this.title == null) {
		    if (task.title != null) {
		        return false;
		    }
		} else if (!this.title.equals(task.title)) {
		    return false;
		}
		if (this.updateFlag != task.updateFlag) {
		    return false;
		}
		if (this.updated == null) {
		    if (task.updated != null) {
		        return false;
		    }
		} else if (!this.updated.equals(task.updated)) {
		    return false;
		}

		return true;
	}

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers the same eighteen fields as equals, so equal tasks always hash alike; because the
        // fields are public and mutable, changing one after putting a task into a hash-based
        // collection leaves it filed under its old hash.
        result = prime * result
                + ((completionDate == null) ? 0 : completionDate.hashCode());
        // Booleans contribute 1231 or 1237 and longs fold their halves with x ^ (x >>> 32), as
        // Boolean.hashCode and Long.hashCode do; the default dueDate -1 folds to 0 because XOR
        // with 0x00000000FFFFFFFF leaves only the high half set, and the int cast keeps the zero
        // low half.
        result = prime * result + (completed ? 1231 : 1237);
        result = prime * result + (deleteFlag ? 1231 : 1237);
        result = prime * result + (int) (dueDate ^ (dueDate >>> 32));
        result = prime * result + ((etag == null) ? 0 : etag.hashCode());
        result = prime * result
                + ((googleTaskId == null) ? 0 : googleTaskId.hashCode());
        result = prime * result + (hasDueDate ? 1231 : 1237);
        result = prime * result + (hidden ? 1231 : 1237);
        result = prime * result + ((kind == null) ? 0 : kind.hashCode());
        result = prime * result + (int) (listId ^ (listId >>> 32));
        result = prime * result + ((notes == null) ? 0 : notes.hashCode());
        result = prime * result + order;
        result = prime * result
                + ((position == null) ? 0 : position.hashCode());
        result = prime * result + ((selfLink == null) ? 0 : selfLink.hashCode());
        result = prime * result + (int) (taskId ^ (taskId >>> 32));
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + (updateFlag ? 1231 : 1237);
        result = prime * result
                + ((updated == null) ? 0 : updated.hashCode());
        
        return result;
    }

    @Override
    public final String toString() {
        // Labels use m-prefixed names under a Task{ header rather than the class name, and string
        // values are wrapped in single quotes, so a null title prints as mTitle='null'.
        final StringBuilder sb = new StringBuilder("Task{");
        sb.append("mTaskId=").append(taskId);
        sb.append(", mCompleted=").append(completed);
        sb.append(", mTitle='").append(title).append('\'');
        sb.append(", mHasDueDate=").append(hasDueDate);
        sb.append(", mDueDate=").append(dueDate);
        sb.append(", mListId=").append(listId);
        sb.append(", mNotes='").append(notes).append('\'');
        sb.append(", mOrder=").append(order);

        sb.append(", mHidden=").append(hidden);
        sb.append(", mGoogleTaskId='").append(googleTaskId).append('\'');
        sb.append(", mKind='").append(kind).append('\'');
        sb.append(", mSelflink='").append(selfLink).append('\'');
        sb.append(", mETag='").append(etag).append('\'');
        sb.append(", mUpdated='").append(updated).append('\'');
        // タスク完了日時
        sb.append(", mCompDate='").append(completionDate).append('\'');
        // タスク削除フラグ
        sb.append(", mDeleteFlag=").append(deleteFlag);
        // タスク更新フラグ
        sb.append(", mUpdateFlag=").append(updateFlag);
        sb.append(", mPosition='").append(position).append('\'');

        sb.append('}');
        return sb.toString();
    }

}
