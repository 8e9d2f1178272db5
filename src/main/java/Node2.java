// 链表节点
public final class Node2 {

  /**
   * Starts enabled; next links to the following node, or null at the end.
   */
  public boolean enabled = true;
  public Node2 next;

}
