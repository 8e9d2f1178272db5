/**
 * Singly linked node with an enabled flag that starts true.
 */
public final class ListNode {

  public boolean enabled = true;
  public ListNode next;

}
