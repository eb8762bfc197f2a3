//登入緒ＵＤＰ登入
class LoginClosure extends Thread  
{
    private final Login owner;
    
    LoginClosure ( Login owner )
    {
        super();
        this.owner = owner;
    }
    public void run()
    {
        owner.UdpLogin();
    }
    
}
