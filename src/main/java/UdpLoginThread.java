//登入緒ＵＤＰ登入
class UdpLoginThread extends Thread  
{
    private final Login owner;
    
    UdpLoginThread ( Login owner )
    {
        super();
        this.owner = owner;
    }
    /**
     * Runs the owning Login's UdpLogin on this thread instead of the caller's.
     */
    public void run()
    {
        owner.UdpLogin();
    }
    
}
