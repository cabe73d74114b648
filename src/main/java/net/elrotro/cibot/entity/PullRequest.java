/*
 * JPA entity keyed by an id that the caller supplies rather than one that is generated, holding a
 * comment id that can be set later.
 */
package net.elrotro.cibot.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Stores a reference to our comment on a pull request.
 */
@Entity(name = "pull_request")
public class PullRequest {

    @Id
    private long id;

    /**
     * Starts at -1 until setCommentId is called.
     */
    private long commentId = -1;

    protected PullRequest() { }

    public PullRequest(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }
}
