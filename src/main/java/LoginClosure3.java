class LoginClosure3 extends Thread  
{
    private final Login owner;
    
    LoginClosure3 ( Login owner )
    {
        super();
        this.owner = owner;
    }
    public void run()
    {
        owner.nextchannel("&CH = 1 ");
    }
}
