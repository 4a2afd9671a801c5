/*
 * Holds one shared thread-priority constant.
 */
package dfQ;

public interface ThreadPriority
{
    int DEFAULT_PRIORITY = 3;
}
