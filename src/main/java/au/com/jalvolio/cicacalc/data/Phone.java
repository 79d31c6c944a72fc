/*
 * Holds one saved mobile number; Service.phones builds one for each stored number.
 */
package au.com.jalvolio.cicacalc.data;

public class Phone
{
    public String mobile;
}
