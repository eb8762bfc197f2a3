/**
 * Thread that asks its owning Login to move to channel 1 through nextchannel.
 */
class Channel1Thread extends Thread  
{
    private final Login owner;
    
    Channel1Thread ( Login owner )
    {
        super();
        this.owner = owner;
    }
    public void run()
    {
        owner.nextchannel("&CH = 1 ");
    }
}
