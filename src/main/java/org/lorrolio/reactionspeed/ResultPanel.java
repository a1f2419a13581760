package org.lorrolio.reactionspeed;

/**
 * The "Now" panel, which lists the times of the running series.
 */
public class ResultPanel extends MessagePanel
{
}
