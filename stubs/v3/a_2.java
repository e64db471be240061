/* Stand-in for the P2P channel SDK's channel callback (outside code, plain stand-in). */
package v3;

public class a_2 {
}
